/*
 * Shows a modal message box with an optional title, an optional HTML-formatted message and up to
 * two buttons, and reports the pressed button to OnButtonClickListener. The static helpers create
 * the dialog on the UI thread, store the title, message and button texts through the setters, then
 * call show. show applies the stored values to the prebuilt ContentView and sets it as the window
 * content. Views are built once in the constructor, and whatever is null at show time is hidden.
 * Button 0 is the first, 1 the second and -1 means Back, each reported before the dialog dismisses
 * itself.
 */
package kr.co.velvelor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.velvelor.R;
import kr.co.velvelor.ui.ScreenHelper;
import kr.co.velvelor.m.layout.ViewFactory;
import kr.co.velvelor.util.ViewUtils;

public class MessageDialog extends Dialog {
	
	private OnButtonClickListener listener;
	
	private ContentView content;
	
	private String title;
	
	private String message;
	
	private String firstButtonText;
	
	private String secondButtonText;
	
	public MessageDialog(Activity activity, OnButtonClickListener listener) {
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.listener = listener;
		
		// Custom enter and exit animations from the app's resources apply to this dialog's window.
		getWindow().setWindowAnimations(R.style.CommonDialogAnimation);
		
		// Views are built here, but their text, visibility and listeners wait until show calls
		// applyContent.
		content = new ContentView(activity);
	}
	
	private class ContentView extends RelativeLayout {
		
		public LinearLayout container;
		public TextView titleView;
		public TextView messageView;
		public View divider;
		public LinearLayout buttonRow;
		public Button firstButton;
		public View buttonDivider;
		public Button secondButton;
		
		public ContentView(Context context) {
			super(context);
			
			// A dark translucent overlay behind the centred container covers the whole window.
			setBackgroundColor(0xb3000000);
			
			android.widget.RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			containerLayoutParams.leftMargin = ScreenHelper.dpToPx(25);
			containerLayoutParams.rightMargin = ScreenHelper.dpToPx(25);
			
			container = new LinearLayout(context);
			container.setLayoutParams(containerLayoutParams);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundColor(0xfff5f5f5);
			
			titleView = ViewFactory.createLinearTextView(context, LayoutParams.MATCH_PARENT, 22, 5, 25, 25, 5, true, 20.0f, null, null);
			
			messageView = ViewFactory.createLinearTextView(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 25, 25, 0, false, 15.0f, null, null);
			
			divider = ViewFactory.createView(context, LayoutParams.MATCH_PARENT, 1, 0, 0, 0, 0, 0xffdddddd);
			
			buttonRow = new LinearLayout(context);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			
			firstButton = ViewFactory.createButton(context, 50, 50, 0, 0, 0, 0, true, 18.0f, 0xff909090, null, null, null, null);
			buttonDivider = ViewFactory.createView(context, 1, 50, 0, 0, 0, 0, 0xffdddddd);
			secondButton = ViewFactory.createButton(context, 50, 50, 0, 0, 0, 0, true, 18.0f, 0xffdedede, null, null, null, null);
			
			// Equal weights of 1 make the two buttons share the row's spare width evenly; the cast
			// expects ViewFactory.createButton to give LinearLayout.LayoutParams.
			LinearLayout.LayoutParams firstButtonLayoutParams = (LinearLayout.LayoutParams) firstButton.getLayoutParams();
			firstButtonLayoutParams.weight = 1.0f;
			
			LinearLayout.LayoutParams secondButtonLayoutParams = (LinearLayout.LayoutParams) secondButton.getLayoutParams();
			secondButtonLayoutParams.weight = 1.0f;
			
			// These starting colours must match the released colours that the touch listeners in
			// applyContent restore.
			firstButton.setBackgroundColor(0xfff7f7f7);
			secondButton.setBackgroundColor(Color.BLACK);
			
			titleView.setGravity(Gravity.CENTER);
			messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			
			container.addView(titleView);
			container.addView(messageView);
			container.addView(divider);
			container.addView(buttonRow);
			buttonRow.addView(firstButton);
			buttonRow.addView(buttonDivider);
			buttonRow.addView(secondButton);
			
			addView(container);
		}
		
	}
	
	/**
	 * Reads the fields set through the setters, so those setters only take effect if called before
	 * show.
	 */
	private void applyContent() {
		if (title == null) {
			content.titleView.setVisibility(View.GONE);
		} else {
			content.titleView.setText(title);
		}
		
		if (message == null) {
			content.messageView.setVisibility(View.GONE);
		} else {
			// Html.fromHtml ignores raw newlines, so each one becomes <br>; other HTML markup in
			// the message is rendered as well. Example: "a\nb" becomes "a<br>b" and shows on two
			// lines.
			Spanned spanned = Html.fromHtml(message.replace("\n", "<br>"));
			content.messageView.setText(spanned);
		}
		
		if (firstButtonText == null) {
			content.firstButton.setVisibility(View.GONE);
		} else {
			content.firstButton.setText(firstButtonText);
			
			content.firstButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonClick(MessageDialog.this, 0);
					}
					
					dismiss();
				}
			});
			
			// Gives press feedback by darkening the background on ACTION_DOWN and restoring it on
			// UP or CANCEL; returning false lets the button still handle the touch, so its click
			// listener fires.
			content.firstButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundColor(Color.parseColor("#dddddd"));
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.parseColor("#f7f7f7"));
						break;

					default:
						break;
					}
					
					return false;
				}
			});
		}
		
		if (secondButtonText == null) {
			content.secondButton.setVisibility(View.GONE);
		} else {
			content.secondButton.setText(secondButtonText);
			
			content.secondButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onButtonClick(MessageDialog.this, 1);
					}
					
					dismiss();
				}
			});
			
			content.secondButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// While pressed the background is near-black and the text grey; on release
						// the black background and lighter text come back.
						v.setBackgroundColor(0xff010101);
						ViewUtils.setTextColor(v, 0xff909090);
						break;
						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.BLACK);
						ViewUtils.setTextColor(v, 0xffdedede);
						break;

					default:
						break;
					}
					return false;
				}
			});
		}
		
		// With no buttons the whole row is hidden; with exactly one, the vertical divider is
		// hidden and the remaining button fills the row through its weight.
		if (firstButtonText == null && secondButtonText == null) {
			content.buttonRow.setVisibility(View.GONE);
		} else if (firstButtonText == null || secondButtonText == null) {
			content.buttonDivider.setVisibility(View.GONE);
		}
		
		// Spacing around the message is set on every applyContent call, overriding whatever
		// margins ViewFactory gave it.
		LinearLayout.LayoutParams messageViewLayoutParams = (LinearLayout.LayoutParams) content.messageView.getLayoutParams();
		messageViewLayoutParams.topMargin = ScreenHelper.dpToPx(35);
		messageViewLayoutParams.bottomMargin = ScreenHelper.dpToPx(35);
	}
	
	/**
	 * Single-button variant: no title and no second button, so the listener only ever gets 0 or
	 * -1.
	 */
	static public void showMessage(Activity activity, OnButtonClickListener listener, String message, String buttonText) {
		MessageDialog.showWithButtons(activity, listener, null, message, buttonText, null, 0);
	}
	
	/**
	 * May be called from any thread: the dialog is set up and shown on the UI thread.
	 * requestWindowFeature runs before show, which sets the content.
	 */
	static public void showWithButtons(final Activity activity, final OnButtonClickListener listener, final String title, final String message, final String buttonText1, final String buttonText2, final int result) {
		// The dialog itself is constructed inside the runnable, so its views are also created on
		// the UI thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final MessageDialog messageDialog = new MessageDialog(activity, listener);
				messageDialog.setTitleText(title);
				messageDialog.setMessage(message);
				messageDialog.setButtons(buttonText1, buttonText2);
				messageDialog.setResult(result);
				messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				messageDialog.show();
			}
		});
	}
	
	public void setResult(int result) {
		
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setButtons(String firstButtonText, String secondButtonText) {
		this.firstButtonText = firstButtonText;
		this.secondButtonText = secondButtonText;
	}
	
	public void setTitleText(String title) {
		this.title = title;
	}

	@Override
	public void onBackPressed() {
		// -1 tells Back apart from either button.
		if (listener != null)
			listener.onButtonClick(this, -1);
		dismiss();
	}

	@Override
	public void show() {
		// Applies the stored values and then attaches the content just before the window appears,
		// which is why the setters must be called first.
		applyContent();
		
		setContentView(content);
		
		// A RuntimeException from showing the window is printed and swallowed, so the calling code
		// carries on without an exception.
		try {
			super.show();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
