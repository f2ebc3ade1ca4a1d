/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * its error log.
 */
package e.a.a;

import android.util.Log;

public final class p {

    private p() {
    }

    public static void a(Throwable error, String format, Object... args) {
        Log.e("RequestQueue", String.format(format, args), error);
    }
}
