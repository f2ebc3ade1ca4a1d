/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * a network response: a status, b data, c headers, d not modified.
 */
package e.a.a;

import java.util.Map;

public class f_2 {

    public final int a;
    public final byte[] b;
    public final Map<String, String> c;
    public final boolean d;

    public f_2(int status, byte[] data, Map<String, String> headers, boolean notModified) {
        a = status;
        b = data;
        c = headers;
        d = notModified;
    }
}
