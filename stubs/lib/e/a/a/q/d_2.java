/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * an HTTP stack that performs one request.
 */
package e.a.a.q;

import e.a.a.f_2;
import e.a.a.h_2;
import e.a.a.o;

import java.io.IOException;

public interface d_2 {
    f_2 a(h_2<?> request) throws IOException, o;
}
