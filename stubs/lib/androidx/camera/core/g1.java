/*
 * Stand-in for the camera library's capture use case (the device's camera is not available here).
 * A picture is a plain frame of the bound preview's size, coloured by the lens in use, encoded as
 * JPEG and handed to the callback on the given executor; unbound, the callback gets the error.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

public final class g1 {

    public enum s { MIN_LATENCY, MAX_QUALITY }

    public enum u { UNKNOWN_ERROR }

    /** Capture callback; the base success callback closes the image. */
    public abstract static class x {
        public void a(l1 image, int rotationDegrees) {
            image.close();
        }

        public void a(u error, String message, Throwable cause) {
        }
    }

    private final h1 config;
    private volatile Size frameSize;

    public g1(h1 config) {
        this.config = config;
    }

    void bind(c2 preview) {
        frameSize = preview == null ? null : preview.size;
    }

    public void a(Executor executor, final x callback) {
        final Size size = frameSize;
        if (size == null) {
            executor.execute(() -> callback.a(u.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            frame.eraseColor(config.lens == i0.d_2.FRONT ? 0xFF3949AB : 0xFF546E7A);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            callback.a(new l1(jpeg.toByteArray(), size.getWidth(), size.getHeight()), 0);
        });
    }
}
