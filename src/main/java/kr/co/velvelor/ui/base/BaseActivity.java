package kr.co.velvelor.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import kr.co.velvelor.VelveLorApp;
import kr.co.velvelor.R;
import kr.co.velvelor.m.layout.ViewFactory;
import kr.co.velvelor.ui.ScreenHelper;

/**
 * onCreate builds rootLayout with screenLayout as its first child and the loading overlay above
 * it. setupKeyboardListener depends on that order.
 */
public class BaseActivity extends Activity
{
private ScreenReceiver screenReceiver;

protected FrameLayout rootLayout;
protected RelativeLayout screenLayout;

private RelativeLayout loadingLayout;
private ImageView loadingImage;
private AnimationDrawable loadingAnimation = null;

private View contentView;          // The view of the visible part of the screen
private int lastVisibleHeight;     // The height of the visible part of the screen, for the previous call of the method adjustForKeyboard()
private FrameLayout.LayoutParams contentParams;

/**
 * Верхняя панель с заголовком и кнопками
 * */
protected TopBar topbar;



protected class ScreenReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only screen-off is handled; screen-on is in the filter but ignored.
    if (intent.getAction()
        .equals(Intent.ACTION_SCREEN_OFF))
      AppUtils.putPref("TRUE", "wasInBackground");
  }
}

  //Определяет, скрываются ли элементы интерфейса при вызове экранной клавиатуры, и подстраивает высоту contentView.
  private void adjustForKeyboard() {
    // Use contentView.getWindowVisibleDisplayFrame() to get the size of the visible part of the screen
    Rect visibleFrame = new Rect();
    contentView.getWindowVisibleDisplayFrame(visibleFrame);
    // Example: parent 1920 px, visible 1100 px gives clutter 820 px. That is more than 480 px, so
    // the height becomes 1100. A status bar of about 75 px stays under the quarter, and the full
    // height is kept.
    int visible = visibleFrame.bottom - visibleFrame.top;

    // React only when the height of the visible part has changed
    if (visible != lastVisibleHeight)
    {
      int parentHeight = ((View) contentView.getParent()).getHeight();
      // Get the height of the spot screen clutter
      int screenClutter = parentHeight - visible;

      // If the hidden part is larger than a quarter of the parent height (the keyboard is shown),
      // then reduce the height of contentView to the size of the visible part of the screen
      if (screenClutter > (parentHeight / 4))
      {
        contentParams.height = parentHeight - screenClutter;
      } else {
        // Otherwise, the height is restored to its original size
        contentParams.height = parentHeight;
      }

      // Apply the change contentParams
      contentView.requestLayout();
      // requestLayout triggers another global layout pass. Storing the height here makes that pass
      // a no-op instead of a loop.
      lastVisibleHeight = visible;
    }
  }


protected void showLoading()
{
  loadingLayout.setVisibility(View.VISIBLE);
  // Uses loadingAnimation as loaded in onCreate.
  loadingAnimation.start();
}

protected void hideLoading()
{
  loadingLayout.setVisibility(View.GONE);
  loadingAnimation.stop();
}

protected void onSetup() {}

//called by the system on configuration change
@Override
public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);

      rootLayout = new FrameLayout(this);
      rootLayout.setId(R.id.rootLayout);
      rootLayout.setLayoutParams(ViewFactory.matchParentFrameParams());
      rootLayout.setBackgroundColor(Color.WHITE);
      // rootLayout becomes the window content; its children are stacked in the order added.
      setContentView(rootLayout);

      screenLayout = new RelativeLayout(this);
      screenLayout.setId(R.id.screenLayout);
      screenLayout.setLayoutParams(ViewFactory.matchParentFrameParams());
      screenLayout.setBackgroundColor(Color.TRANSPARENT);
      // screenLayout must stay child 0 of rootLayout, since setupKeyboardListener takes that child
      // to resize.
      rootLayout.addView(screenLayout);

      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      screenReceiver = new ScreenReceiver();
      // Registered here and unregistered in onDestroy; the two must stay paired.
      registerReceiver(screenReceiver, filter);

  // create screen for loading
  loadingLayout = new RelativeLayout(this);
  loadingLayout.setLayoutParams(ViewFactory.matchParentRelativeParams());
  loadingImage = new ImageView(this);
  RelativeLayout.LayoutParams loadingParams = ViewFactory.createRelativeSizeParams(161, 17);
  loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
  loadingImage.setLayoutParams(loadingParams);

  // If loading or the cast fails, loadingAnimation stays null and the image stays empty.
  try {
    loadingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.loading);
    loadingImage.setImageDrawable(loadingAnimation);
  } catch (Exception ex) {
  }

  loadingLayout.setBackgroundColor(Color.WHITE);
  loadingLayout.addView(loadingImage);
  rootLayout.addView(loadingLayout);
  // Added after screenLayout so it covers it, but hidden until showLoading.
  loadingLayout.setVisibility(View.GONE);


  // Called only after both layouts are added, so child 0 is screenLayout.
  setupKeyboardListener(rootLayout);

  }

  @Override
  protected void onDestroy()
  {
      super.onDestroy();
      unregisterReceiver(screenReceiver);
  }

/**
 * Tracks child 0 of rootLayout and keeps its layout params so adjustForKeyboard can change its
 * height.
 */
protected void setupKeyboardListener(FrameLayout rootLayout)
{
      // Retrieve the view of the visible part of the screen
      this.contentView = rootLayout.getChildAt(0);
      ViewTreeObserver obsView = contentView.getViewTreeObserver();
      // Set the listener for the tracking of spot screen clutter
      obsView.addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener()
              {
                  // When the visible part of the screen changes, the method will be called to adjust
                  @Override public void onGlobalLayout()
                  {
                      adjustForKeyboard();
                  }
              }
      );

      // Retrieve a screen parameter relative to the size of the visible part of the screen, used inside adjustForKeyboard
      contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
}

// ***************************************************************************************
// Actionbar
// ***************************************************************************************
public class TopBar extends RelativeLayout implements View.OnClickListener
{
  public ActionListener listener;
  protected TextView titleView;
  protected List<Button> buttons;
  protected View divider;

  public TopBar(Context context)
  {
    super(context);

    setBackgroundColor(0xFFFF5555);

    titleView = ViewFactory.createTextView(context, Color.WHITE, 0, 50,50);
    divider = ViewFactory.createRelativeView(context, Color.WHITE, 1, 0,0,0,0, false, false, true, false, 0xFFA5A5AB);
    buttons = new ArrayList<Button>();

    addView(titleView);
    addView(divider);
  }

  /**
   * Returns the first button whose tag equals _tag, or null. Tags are cast to int, as
   * addStyledButton always sets one.
   */
  public Button findButtonByTag(int _tag) {
  for(int i=0; i< buttons.size(); i++)
     if( (int)buttons.get(i).getTag()==_tag)
        return buttons.get(i);
  return null;
  }

  /**
   * Both margins are in dp. alignLeft pins the button to the parent's left edge, else to its right
   * edge, with sideMargin on that side.
   */
  public void addStyledButton(String _label, StateListDrawable background, int tag, int width, int height, int sideMargin, int topMargin, boolean alignLeft) {
   RelativeLayout.LayoutParams params = ViewFactory.createRelativeSizeParams(width, height);
   int i = ScreenHelper.dpToPx(sideMargin);
   if(alignLeft) {
      params.leftMargin = i;
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
   } else {
      params.rightMargin = i;
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
   }
   params.topMargin = ScreenHelper.dpToPx(topMargin);
    Button b = new Button(getContext());
    b.setLayoutParams(params);
    b.setBackground(background);
    b.setTag(tag);
    b.setPadding(0,0,0,0);
    b.setOnClickListener(this);
    if(_label!=null) b.setText(_label);
    buttons.add(b);
    addView(b);
  }

  public void addButton(String _label, int _icon_normal, int _icon_pressed, int tag, int width, int height, int sideMargin, int topMargin, boolean alignLeft)
  {
   addStyledButton(_label, ScreenHelper.createStateListDrawableFromIds(_icon_normal, _icon_pressed), tag, width, height, sideMargin, topMargin, alignLeft);
  }

  // ***************************************************************************************
  // Implemented from View.OnClickListener
  // ***************************************************************************************
  @Override
  public void onClick(View v)
  {
    // Clicks are dropped while no listener is set.
    if (listener != null)
      listener.onButtonClick((int)v.getTag());
  }

  public void setTitle(String _title)
  {
    // Null hides the title; an empty string keeps it visible.
    if(_title==null) {
      titleView.setText("");
      titleView.setVisibility(View.GONE);
    }
    else {
      titleView.setText(_title);
      titleView.setVisibility(View.VISIBLE);
    }
  }

/**
 * Устанавливает цвет заголовка
 */
  public void setTitleColor(int _color)
  {
         titleView.setTextColor(_color);
  }

}//TopBar

/**
* Добавляет в линейку вверху
*/
public void showToolbar(ActionListener _listener, String _title)
{
  // Always shows the back button.
  showToolbarWithBack(_listener, _title, true);
}

public void showToolbarWithBack(ActionListener _listener, String _title, boolean back)
{
  // Later calls only change the title; their listener and back flag are ignored.
  if(topbar!=null)
  {
    topbar.setTitle(_title);
    return;
  }

  // Top Button Bar
  RelativeLayout.LayoutParams upPanelParams = ViewFactory.createFullWidthRelativeParams(50);
  topbar = new TopBar(this);
  topbar.setLayoutParams(upPanelParams);
  topbar.listener = _listener;
  topbar.setTitle(_title);
  // The back button added below reports tag 0 to the listener.
  screenLayout.addView(topbar);

  //back
  if(back)
    topbar.addButton(null, R.drawable.arrow_left_w, R.drawable.arrow_left_g, 0, 40, 40, 5, 5, true);
}

//*****************************************
//Разное
//*****************************************

/**
  * Проверяет, установлено ли приложение с указанным именем пакета.
  */
protected boolean isPackageInstalled(String packageName)
{
  // Scans every installed application and compares names one by one.
  List<ApplicationInfo> packages = this.getPackageManager().getInstalledApplications(0);
  for(ApplicationInfo info:packages)
    if(info.packageName.equals(packageName))
      return true;
  return false;
}

  /**
   * Get the localized string
   *
   * @param locResId the loc resid
   * @return the localized string
   */
  public String getLocalizedString(int locResId)
  {
    return VelveLorApp.getInstance().getLocalizedString(locResId);
  }

}
