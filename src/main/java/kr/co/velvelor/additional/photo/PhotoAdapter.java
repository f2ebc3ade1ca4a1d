/*
 * Feeds PhotoItem cells to the photo grid as PhotoItemView views, reusing a recycled view when one
 * is given. Each call sets the cell height from ScreenHelper's cell size for the current
 * orientation. setData runs only when the view holds a different item object, which keeps marks
 * the activity set on visible views.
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

public class PhotoAdapter extends ArrayAdapter<PhotoItem>
{
	Activity activity;
	
	public PhotoAdapter( Context context, List<PhotoItem> items)
	{ super( context, 0, items);
		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity)context;
	}
	
	@Override
	public View getView( int index, View view, ViewGroup viewGroup)
	{
		PhotoItem item = getItem(index);
		PhotoItemView itemView =(PhotoItemView)view;
		
		if ( itemView == null)
		{
			itemView = new PhotoItemView(getContext());
		}
		
		itemView.setLayoutParams( new AbsListView.LayoutParams( AbsListView.LayoutParams.MATCH_PARENT, ScreenHelper.dpToPx(ScreenHelper.getCellSize( activity.getResources().getConfiguration().orientation))));
		
		if ( itemView.data != item)
		{
			itemView.setData(item);
		}
		
		return itemView;
	}
}
