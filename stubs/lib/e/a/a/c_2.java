/*
 * Stand-in for the request-queue library that app/net drives (not served by any registry here):
 * delivers results and errors on the handler's thread.
 */
package e.a.a;

import android.os.Handler;

public class c_2 implements k {

    private final Handler handler;

    public c_2(Handler handler) {
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void a(final h_2<?> request, final j<?> response) {
        handler.post(() -> {
            if (!request.x()) {
                ((h_2<Object>) request).onResult(response.result);
            }
        });
    }

    @Override
    public void a(final h_2<?> request, final o error) {
        handler.post(() -> {
            if (!request.x()) {
                request.onError(error);
            }
        });
    }
}
