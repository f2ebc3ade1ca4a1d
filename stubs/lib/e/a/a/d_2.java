/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * runs one request on the network.
 */
package e.a.a;

public interface d_2 {
    f_2 a(h_2<?> request) throws o;
}
