/*
 * Shows a full-screen translucent dialog with a scrolling column of tappable rows, each with an
 * optional icon and a label, and reports the picked row through OnSelectListener. Callers
 * construct the dialog, set the public title and call addItem for each row, then call showDialog,
 * which builds the view tree from the collected rows on the UI thread and shows it. ListDialog
 * passes rows to its inner ItemList, which owns the ItemView rows and handles their taps. A row
 * tap reports that row's index, a tap handled by the root layout dismisses without reporting, and
 * Back reports -1; each one then dismisses the dialog.
 */
package kr.co.velvelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.m.layout.ViewFactory;

public class ListDialog extends Dialog {

	private Activity activity;
	
	private OnSelectListener listener;
	
	private ItemList itemList;
	
	/**
	 * Read by ItemList.buildLayout; a null or empty title leaves out the header, so it must be set
	 * before showDialog.
	 */
	public String title;
	
	public ListDialog(Activity activity, OnSelectListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.activity = activity;
		this.listener = listener;
		
		itemList = new ItemList(activity, listener);
	}
	
	/**
	 * Everything runs on the UI thread, so this may be called from any thread;
	 * requestWindowFeature must come before buildContent because Android rejects window feature
	 * requests once setContentView has added content.
	 */
	static public void showDialog(final Activity activity, final ListDialog dialog) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.buildContent();
				dialog.show();
			}
		});
	}
	
	public void buildContent() {
		// Half-transparent black fills the translucent window behind the rows, dimming the
		// activity.
		itemList.setBackgroundColor(0x7f000000);
		
		// Only rows added before this call are placed, because buildLayout reads the item list
		// once.
		itemList.buildLayout();
		
		setContentView(itemList);
	}
	
	/**
	 * index is not the row position: it is stored as the row button's tag and handed back
	 * unchanged to onSelect when that row is tapped.
	 */
	public void addItem(Drawable drawable, String title, int index) {
		itemList.addItem(drawable, title, index);
	}

	@Override
	public void onBackPressed() {
		// -1 tells the listener the dialog was cancelled rather than a row chosen.
		if (listener != null) {
			listener.onSelect(-1);
		}
		dismiss();
	}
	
	private class ItemList extends RelativeLayout implements View.OnClickListener {
		
		private RelativeLayout root;
		private ScrollView scrollView;
		private LinearLayout itemContainer;
		private View headerView;
		private RelativeLayout body;
		private RelativeLayout itemsLayout;
		private TextView titleView;
		private OnSelectListener listener;
		private ArrayList<ItemView> items;
		
		public ItemList(Context context, OnSelectListener listener) {
			super(context);
			
			this.listener = listener;
			this.items = new ArrayList<ItemView>();
			
			// root sits inside ItemList with 20 dp side margins and gets the click listener, so
			// taps it receives reach onClick with no matching row button and only dismiss.
			android.widget.RelativeLayout.LayoutParams params = ViewFactory.matchParentRelativeParams();
			params.leftMargin = ScreenHelper.dpToPx(20);
			params.rightMargin = ScreenHelper.dpToPx(20);
			
			root = new RelativeLayout(context);
			root.setLayoutParams(params);
			root.setBackgroundColor(Color.TRANSPARENT);
			
			addView(root);
			
			root.setOnClickListener(this);
		}
		
		/**
		 * Adds the header before the scroll view, so the title stays fixed above the scrolling
		 * rows; rows are stacked by absolute top margins inside a RelativeLayout.
		 */
		public void buildLayout() {
			int headerHeight = 0;
			if (title != null && title.length() > 0) {
				headerHeight = 50;
			}
			// Keep the list within the screen height, leaving a margin
			int contentHeight = headerHeight + items.size() * 50;
			// Example: a title plus 3 rows gives 50 + 3*50 = 200; if getScreenHeightDp returns 300
			// the cap is 300 - 130 = 170, and the rows scroll inside the shorter body.
			if (contentHeight > ScreenHelper.getScreenHeightDp() - 130) {
				contentHeight = ScreenHelper.getScreenHeightDp() - 130;
			}
			
			LayoutParams params = ViewFactory.createFullWidthRelativeParams(contentHeight);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			body = new RelativeLayout(getContext());
			body.setLayoutParams(params);
			body.setBackgroundColor(Color.TRANSPARENT);
			
			if (headerHeight > 0) {
				headerView = ViewFactory.createRelativeView(getContext(), LayoutParams.MATCH_PARENT, 50, 0, 0, 0, 0, false, false, false, false, 0xff2689e8);
				titleView = ViewFactory.createEndTextView(getContext(), 50, 0, 15, 15, true, 15.0f, Color.WHITE);
				titleView.setText(title);
				body.addView(headerView);
				body.addView(titleView);
			}
			
			android.widget.RelativeLayout.LayoutParams scrollViewLayoutParams = ViewFactory.matchParentRelativeParams();
			// Pushes the scroll view down by the header height so the first row is not hidden
			// under the title bar.
			if (headerHeight > 0) {
				scrollViewLayoutParams.topMargin = ScreenHelper.dpToPx(headerHeight);
			}
			
			scrollView = new ScrollView(getContext());
			scrollView.setLayoutParams(scrollViewLayoutParams);
			scrollView.setVerticalScrollBarEnabled(false);
			scrollView.setHorizontalScrollBarEnabled(false);
			
			FrameLayout.LayoutParams itemContainerLayoutParams = ViewFactory.matchParentFrameParams();
			itemContainer = new LinearLayout(getContext());
			itemContainer.setLayoutParams(itemContainerLayoutParams);
			itemContainer.setOrientation(LinearLayout.VERTICAL);
			itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			
			android.widget.RelativeLayout.LayoutParams itemsLayoutParams = ViewFactory.wrapHeightRelativeParams();
			itemsLayout = new RelativeLayout(getContext());
			itemsLayout.setLayoutParams(itemsLayoutParams);
			
			body.addView(scrollView);
			scrollView.addView(itemContainer);
			itemContainer.addView(itemsLayout);
			
			root.addView(body);
			
			for(int i = 0; i < items.size(); i++) {
				LayoutParams itemLayoutParams = ViewFactory.createFullWidthRelativeParams(50);
				// Row i is placed 50*i down, e.g. the third row (i = 2) at 100, matching the
				// 50-per-row height used for contentHeight.
				itemLayoutParams.topMargin = ScreenHelper.dpToPx(50 * i);
				
				RelativeLayout itemView = items.get(i);
				itemView.setLayoutParams(itemLayoutParams);
				
				itemsLayout.addView(itemView);
			}
		}
		
		public void addItem(Drawable drawable, String title, int index) {
			ItemView itemView = new ItemView(activity);
			itemView.bind(drawable, title, index);
			items.add(itemView);
			
			// ItemList is the one click handler for all rows; onClick finds the row by comparing
			// the clicked view with each stored button.
			itemView.button.setOnClickListener(this);
		}

		/**
		 * Reports the tag of the matching row button, if there is one; the dialog is dismissed
		 * whether or not a row matched.
		 */
		public void onClick(View v) {
			for(int i = 0; i < items.size(); i++) {
				ItemView itemView = items.get(i);
				if (itemView.button == v) {
					if (listener != null) {
						listener.onSelect((Integer) v.getTag());
					}
					break;
				}
			}
			
			dismiss();
		}
	}
	
	private class ItemView extends RelativeLayout {

		private Button button;
		private TextView label;
		private ImageView icon;
		
		public ItemView(Context context) {
			super(context);
			
			button = ViewFactory.createDrawableButton(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0, 0, 1, false, false, false, false, false, 14.0f, null, null, 
					ScreenHelper.createFilledDrawable(0xf7ffffff, Color.TRANSPARENT), ScreenHelper.createFilledDrawable(Color.WHITE, Color.TRANSPARENT), null);
			
			icon = ViewFactory.createSimpleImageView(context, 32, 32, 9, 9, null);
			
			label = ViewFactory.createRelativeTextView(context, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 15, 15, 1, false, false, false, false, false, 15.0f, Color.BLACK, null);
			
			addView(button);
			addView(icon);
			addView(label);
		}
		
		void bind(Drawable drawable, String title, int index) {
			// onClick casts the tag back to Integer, so it must stay an int.
			button.setTag(index);
			
			// Without an icon the label gets a small left margin and centred text; with one, a
			// wider margin leaves room for the icon and the text is left-aligned and vertically
			// centred.
			if (drawable == null) {
				icon.setVisibility(View.GONE);
				RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
				labelLayoutParams.leftMargin = ScreenHelper.dpToPx(15);
				
				label.setGravity(Gravity.CENTER);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(drawable);
				RelativeLayout.LayoutParams labelLayoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
				labelLayoutParams.leftMargin = ScreenHelper.dpToPx(50);
				
				label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
			
			label.setText(title);
		}
		
	}
	
}
