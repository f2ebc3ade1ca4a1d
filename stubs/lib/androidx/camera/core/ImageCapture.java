/*
 * Stand-in for the camera library's capture use case (the device's camera is not available here).
 * A picture is a plain frame of the bound preview's size, coloured by the lens in use, encoded as
 * JPEG and handed to the listener on the given executor; unbound, the listener gets the error.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;

public final class ImageCapture {

    public enum CaptureMode { MIN_LATENCY, MAX_QUALITY }

    public enum ImageCaptureError { UNKNOWN_ERROR }

    /** Capture listener; the base success callback closes the image. */
    public abstract static class OnImageCapturedListener {
        public void onCaptureSuccess(ImageProxy image, int rotationDegrees) {
            image.close();
        }

        public void onError(ImageCaptureError error, String message, Throwable cause) {
        }
    }

    private final ImageCaptureConfig config;
    private volatile Size frameSize;

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    void bind(PreviewConfig preview) {
        frameSize = preview == null ? null : preview.size;
    }

    public void takePicture(Executor executor, final OnImageCapturedListener listener) {
        final Size size = frameSize;
        if (size == null) {
            executor.execute(() -> listener.onError(ImageCaptureError.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        executor.execute(() -> {
            Bitmap frame = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            frame.eraseColor(config.lens == CameraX.LensFacing.FRONT ? 0xFF3949AB : 0xFF546E7A);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            listener.onCaptureSuccess(new ImageProxy(jpeg.toByteArray(), size.getWidth(), size.getHeight()), 0);
        });
    }
}
