/*
 * Callback that receives the PhotoItem list once SaveTempFileTask finishes with it.
 */
package kr.co.velvelor;

import java.util.List;

import kr.co.velvelor.additional.photo.PhotoItem;

public interface ItemsListener {
    public void onItemsLoaded(List<PhotoItem> items);
}
