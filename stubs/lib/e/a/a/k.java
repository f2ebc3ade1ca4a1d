/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * hands results and errors back to their requests.
 */
package e.a.a;

public interface k {
    void a(h_2<?> request, j<?> response);

    void a(h_2<?> request, o error);
}
