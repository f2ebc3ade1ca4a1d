/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * a parsed result with the cache entry it came with.
 */
package e.a.a;

public class j<T> {

    public final T result;
    public final b.a cacheEntry;

    private j(T result, b.a cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> j<T> a(T result, b.a cacheEntry) {
        return new j<T>(result, cacheEntry);
    }
}
