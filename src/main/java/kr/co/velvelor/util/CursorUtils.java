/*
 * Reads an int or string cell by column name from the cursor's current row.
 */
package kr.co.velvelor.util;

import android.database.Cursor;

// Cursor관련 유틸
public class CursorUtils {

    public static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    public static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

}
