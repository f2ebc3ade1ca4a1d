/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * the response cache, keyed by string.
 */
package e.a.a;

import java.util.Map;

public interface b {

    /** One cached response: a data, d soft expiry, e expiry, f headers. */
    class a {
        public byte[] a;
        public long d;
        public long e;
        public Map<String, String> f;
    }

    void a();

    a a(String key);

    void a(String key, a entry);
}
