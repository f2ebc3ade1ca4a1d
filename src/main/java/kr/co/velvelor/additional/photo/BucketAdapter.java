/*
 * Feeds PhotoBucket items to the bucket grid as BucketItemView cells, reusing a recycled cell when
 * one is given. Each call sets the cell height from ScreenHelper's cell size for the current
 * screen orientation. It rebinds only when the cell holds a different bucket object, so a cell
 * that already shows the bucket does not restart its thumbnail load.
 */
package kr.co.velvelor.additional.photo;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

import kr.co.velvelor.ui.ScreenHelper;

public class BucketAdapter
extends ArrayAdapter<PhotoBucket>
{
	Activity activity;

	public BucketAdapter(Context context, List<PhotoBucket> items)
	{ super( context, 0, items);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity)context;
	}
	
	@Override
	public View getView( int index, View view, ViewGroup viewGroup)
	{
		PhotoBucket item = getItem(index);
		BucketItemView itemView =(BucketItemView)view;
		
		if ( itemView == null)
		{
			itemView = new BucketItemView(getContext());
		}
		
		itemView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, ScreenHelper.dpToPx(ScreenHelper.getCellSize( activity.getResources().getConfiguration().orientation))));
		
		if ( itemView.data != item)
		{
			itemView.setData(item);
		}
		
		return itemView;
	}
}
