/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * the network over an HTTP stack; transport failures and error statuses become errors.
 */
package e.a.a.q;

import e.a.a.f_2;
import e.a.a.h_2;
import e.a.a.o;

import java.io.IOException;

public class a implements e.a.a.d_2 {

    private final d_2 stack;

    public a(d_2 stack) {
        this.stack = stack;
    }

    @Override
    public f_2 a(h_2<?> request) throws o {
        try {
            f_2 response = stack.a(request);
            if (response.a >= 400) {
                throw new o("HTTP " + response.a + " for " + request.u());
            }
            return response;
        } catch (IOException e) {
            throw new o(e);
        }
    }
}
