/*
 * Sets a text color only when the view is a TextView; null and other views are ignored.
 */
package kr.co.velvelor.util;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {


    public static void setTextColor(View textView, int color) {
        if(textView!=null && textView instanceof TextView) {
            TextView text = (TextView) textView;
            text.setTextColor(color);
        }
    }
}
