/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * a request's error.
 */
package e.a.a;

public class o extends Exception {

    public o(String message) {
        super(message);
    }

    public o(Throwable cause) {
        super(cause);
    }
}
