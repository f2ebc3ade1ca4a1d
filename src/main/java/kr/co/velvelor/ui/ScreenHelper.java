package kr.co.velvelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.widget.TextView;

import app.util.DeviceInfo;

import java.lang.reflect.Method;

/**
 * Класс-помощник для расчёта размеров UI элементов с учётом плотности (density)
 * И для удобного создания "кнопок и комбинаций кнопок"
 */
public class ScreenHelper
{
// размер ячейки в dp, по которому экран делится на строки и столбцы
private static final int SIZE_LARGE = 108;

// текущие размеры экрана (в пикселях)
public static int screenWidth = 0;
public static int screenHeight = 0;
public static float density = 0; // множитель density берем из Metrics

// реальные размеры экрана (в пикселях), включая системные панели, если нет аппаратной кнопки меню
public static int smallWidth = 0;
public static int smallHeight = 0;


public static Context appContext;

//шрифты
private static Typeface regularTypeface;
private static Typeface lightTypeface;
private static Typeface mediumTypeface;
private static Typeface boldTypeface;

// количество колонок и строк, на которые разбит экран
public static int columnCount;
public static int rowCount;
// размеры ячейки (в dp)
public static int cellWidth;
public static int cellHeight;


/**
 * Переводит единицы пиксели в единицы dp с учетом текущего разрешения экрана
 * @param px      value in pixels
 * @return An int value to represent dp equivalent to px value
 */
public static int pxToDp(int px) {
  // Negative values are returned unchanged rather than converted.
  if (px < 0) return px;
  // если density = 0, значит она не проинициализирована
  if (ScreenHelper.density == 0) return 0;
  // At density 2.0, 300 px gives 150 dp; 3 px gives 1.5, which rounds to 2.
  return Math.round(px / ((float) ScreenHelper.density));
}

/**
 * Переводит единицы dp в единицы пиксели с учетом текущего разрешения экрана
 * @param dp      value in dp
 * @return An int value to represent px equivalent to dp depending on device density
 */
public static int dpToPx(int dp) {
  if (dp < 0) return dp;
  // если density = 0, значит она не проинициализирована
  if (ScreenHelper.density == 0) return 0;
   // At density 1.5, 48 dp gives 72 px.
   return Math.round(dp * ScreenHelper.density);
}


/**
 * A missing package is rethrown as an unchecked exception, so callers never see
 * NameNotFoundException.
 */
public static int getVersionCode(Context context) {
  try {
    PackageInfo pInfo = context.getPackageManager().getPackageInfo(
        context.getPackageName(), 0);
    return pInfo.versionCode;
  } catch (PackageManager.NameNotFoundException e) {
    throw new RuntimeException("Could not get package name: " + e);
  }
}

/**
 * Must run before any dp conversion, initGrid, the typeface getters or
 * createStateListDrawableFromIds, since they all read the fields set here.
 */
public static void initDisplay(Activity _activity)
{
  // The application's context, so that no finished activity is held.
  appContext = _activity.getApplicationContext();


  // определение множителя density
  DisplayMetrics metrics = new DisplayMetrics();
  Display display = _activity.getWindowManager().getDefaultDisplay();
  display.getMetrics(metrics);
  density = metrics.density;

  // определение размера экрана в пикселях
  if ( DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2)
  {
    Point size = new Point();
    display.getSize(size);
    screenWidth = size.x;
    screenHeight = size.y;

  }
  else {
    screenWidth = display.getWidth();  // depricated
    screenHeight = display.getHeight();  // depricated
  }

  // Width is always stored as the shorter side, so every value derived from it is the same in both
  // orientations.
  if (screenWidth > screenHeight) {
    int i = screenWidth;
    screenWidth = screenHeight;
    screenHeight = i;
  } //меняем местами

  // These keep the application-area size unless the block below finds a real size.
  smallWidth = screenWidth;
  smallHeight = screenHeight;

  // если нет аппаратной кнопки меню, берём реальный размер экрана
  if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(_activity).hasPermanentMenuKey()) {

    if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      Point realSize = new Point();
      display.getRealSize(realSize);
      smallWidth = realSize.x;
      smallHeight = realSize.y;
    } else {//try to use reflection
      // If either raw method is missing or fails, smallWidth and smallHeight keep the values from
      // just above.
      try {
        Method mGetRawW = Display.class.getMethod("getRawWidth");
        Method mGetRawH = Display.class.getMethod("getRawHeight");

        smallWidth = (Integer) mGetRawW.invoke(display);
        smallHeight = (Integer) mGetRawH.invoke(display);

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // The real size is normalised the same way, with the shorter side as the width.
    if (smallWidth > smallHeight) {
      int i = smallWidth;
      smallWidth = smallHeight;
      smallHeight = i;
    } //меняем местами

  }
}

/**
 * Вычисляет количество строк и столбцов на экране и размеры ячейки
 */
public static void initGrid(Activity _activity)
{
  int sw = getScreenWidthDp();
  int sh = getScreenHeightDp();
  // A width that divides exactly by SIZE_LARGE loses one column: 360 dp gives 3 columns, but 324
  // dp gives 2, not 3.
  columnCount = sw / SIZE_LARGE;
  if (sw % SIZE_LARGE == 0) columnCount--;
  // At least one row and one column are kept, so the divisions below never divide by zero.
  if (columnCount<=0) columnCount = 1;

  rowCount = sh / SIZE_LARGE;
  if (sh % SIZE_LARGE == 0) rowCount--;
  if (rowCount<=0) rowCount = 1;

  // With 360 dp and 3 columns, cellWidth is 120. A cell is at least SIZE_LARGE wide unless the
  // screen itself is narrower.
  cellWidth  = sw/columnCount;
  cellHeight = sh/rowCount;
}


/**
 * Возвращает ширину экрана в единицах исчесления DP
 * @return ширина экрана в DP
 */
public static int getScreenWidthDp()
{
  return pxToDp(screenWidth);
}

/**
 * Возвращает высоту экрана в единицах исчесления DP
 * @return High of the current screen in DP
 */
public static int getScreenHeightDp()
{
  return pxToDp(screenHeight);
}


/**
 * Returns null only when both drawables are null. Pressed and focused entries are added before the
 * empty state set because the first matching entry wins, and the empty set matches every state.
 */
public static StateListDrawable createStateListDrawable(Drawable normalDrawable, Drawable pressedDrawable)
{
  if (normalDrawable == null && pressedDrawable == null) {
      return null;
  } else {
      StateListDrawable stateListDrawable = new StateListDrawable();
      if (pressedDrawable != null) {
          stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
          stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
      }
      if (normalDrawable != null) {
          stateListDrawable.addState(new int[0], normalDrawable);
      }

      return stateListDrawable;
  }
}

/**
 * 0 means no drawable. Only positive ids are added. Drawables load through ScreenHelper.appContext,
 * so initDisplay must have run.
 */
public static StateListDrawable createStateListDrawableFromIds(int normalDrawable, int pressedDrawable)
{
  if (normalDrawable == 0 && pressedDrawable == 0) {
    return null;
} else {
    StateListDrawable stateListDrawable = new StateListDrawable();
    if (pressedDrawable > 0) {
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, ScreenHelper.getCompatDrawable(ScreenHelper.appContext, pressedDrawable));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, ScreenHelper.getCompatDrawable(ScreenHelper.appContext, pressedDrawable));
    }
    if (normalDrawable > 0) {
        stateListDrawable.addState(new int[0], ScreenHelper.getCompatDrawable(ScreenHelper.appContext, normalDrawable));
    }

    return stateListDrawable;
  }
}


public static Drawable createFilledDrawable(int _color, int _radius) {
    return createGradientDrawable(_color, 0, 0, _radius);
}

public static Drawable createGradientDrawable(int _color, int _lineColor, int _lineWidth, int _radius)
{
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(_color);

    //если задана линия
    if(_lineWidth>0) {
      // Line width and radius are in dp. A stroke is drawn only for widths above 0.
      int w = dpToPx(_lineWidth);
      drawable.setStroke(w, _lineColor);
   }
  //скругления
  float r = dpToPx(_radius);
  drawable.setCornerRadius(r);
    return drawable;
}

public static Drawable getCompatDrawable(Context ctx, int _id)
{
    if (_id==0){
        return null;
    } else {
        int v = DeviceInfo.getSdkVersion();
        Resources res = ctx.getResources();
        // On API 21 and above the overload with an explicit theme is used, here with no theme.
        Drawable drawable = v >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(_id, null) : res.getDrawable(_id);
        return drawable;
    }
}

/**
 * Creates a color state list for the specified normal and pressed/focused
 * state colors.
 *
 * @param normalColor the color for the normal state
 * @param pressedColor the color for the pressed/focused state
 * @return a new color state list
 */
public static ColorStateList createColorStateList(int normalColor, int pressedColor) {
    // Pressed and focused come first because the first matching state set is used; the empty set
    // is the fallback.
    int[][] states = new int[][]{new int[]{android.R.attr.state_pressed}, new int[]{android.R.attr.state_focused}, new int[0]};
    int[] colors = new int[]{pressedColor, pressedColor, normalColor};
    return new ColorStateList(states, colors);

}


/**
 * 2 selects the cell height; any other value gives the cell width.
 */
public static int getCellSize(int _size) {
  switch(_size)
  {
    case 2:   return cellHeight;
    default:  return cellWidth;
  }
}

// **********************************
// шрифты
// **********************************

  public static void applyTextStyle(TextView tv, int typeface, float size) {
    if (tv == null) return;

       // An unknown typeface code leaves the current typeface in place, and only the size is
       // applied. Medium and bold fall back to the system bold style.
       switch (typeface) {
          case 0: if (getRegularTypeface() != null)
                      tv.setTypeface(getRegularTypeface(), Typeface.NORMAL);
                   else tv.setTypeface(null, Typeface.NORMAL);
                   break;
           case 1: if (getLightTypeface() != null)
                      tv.setTypeface(getLightTypeface(), Typeface.NORMAL);
                   else tv.setTypeface(null, Typeface.NORMAL);
                   break;

          case 2: if (getMediumTypeface() != null)
                      tv.setTypeface(getMediumTypeface(), Typeface.NORMAL);
                   else tv.setTypeface(null, Typeface.BOLD);
                   break;
          case 3: if (getBoldTypeface() != null)
                       tv.setTypeface(getBoldTypeface(), Typeface.NORMAL);
                  else tv.setTypeface(null, Typeface.BOLD);
                  break;
           }

   // The size is taken in sp.
   tv.setTextSize(size);
  }

/**
 * Loaded once on first use and cached. Needs appContext to be set.
 */
public static Typeface getRegularTypeface() {
  if (regularTypeface==null)
    regularTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto-Regular.ttf");
  return regularTypeface;
}
public static Typeface getLightTypeface() {
  if (lightTypeface==null)
    lightTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto-Light.ttf");
  return lightTypeface;
}

public static Typeface getMediumTypeface() {
  if (mediumTypeface==null)
    mediumTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto-Medium.ttf");
  return mediumTypeface;
}

public static Typeface getBoldTypeface() {
  if (boldTypeface==null)
    boldTypeface = Typeface.createFromAsset(appContext.getAssets(), "Roboto-Bold.ttf");
     return boldTypeface;
}



}
