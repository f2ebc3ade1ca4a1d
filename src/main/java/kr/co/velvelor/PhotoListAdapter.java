/*
 * Supplies PhotoItemView rows for a list of photo items, reusing views the list hands back and
 * rebinding only when a row's item changes; row height is a cell size chosen by screen orientation
 * and converted from dp to pixels.
 */
package kr.co.velvelor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

import kr.co.velvelor.additional.photo.PhotoItem;
import kr.co.velvelor.ui.ScreenHelper;

public class PhotoListAdapter extends ArrayAdapter<PhotoItem>
{
    Activity activity;
    
    public PhotoListAdapter(Context context, List<PhotoItem> items)
    {
        super(context, 0, items);
        // The context must be an Activity; the cast is used to read the current orientation in
        // getView.
        activity = (Activity) context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PhotoItem item = getItem(position);
        
        // Recycled views are cast to PhotoItemView, the only view type this adapter creates.
        PhotoItemView view = (PhotoItemView) convertView;
        if (view == null)
        {
            view = new PhotoItemView(getContext());
        }

        // Layout params are reset on every call, so rows pick up the new height after a rotation.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenHelper.dpToPx(ScreenHelper.getCellSize(activity.getResources().getConfiguration().orientation))));
        
        // The identity check skips rebinding when a recycled view already shows this item.
        if (view.item != item)
        {
            view.setData(item);
        }
        
        return view;
    }
}
