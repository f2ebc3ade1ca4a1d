/*
 * Stand-in for the camera library's captured image (the device's camera is not available here):
 * getImage() is an android.media.Image whose single plane holds the JPEG bytes.
 */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A final class offering only getImage and close, while the library's ImageProxy is an interface
 * that also gives the format, size, timestamp and planes itself.
 */
public final class ImageProxy {

    private final JpegImage image;

    ImageProxy(byte[] jpeg, int width, int height) {
        image = new JpegImage(jpeg, width, height);
    }

    public Image getImage() {
        return image;
    }

    public void close() {
        image.close();
    }

    private static final class JpegImage extends Image {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();

        JpegImage(byte[] jpeg, int width, int height) {
            this.buffer = ByteBuffer.wrap(jpeg);
            this.width = width;
            this.height = height;
            mIsImageValid = true;
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public void close() { mIsImageValid = false; }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return new Plane[] { new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            } };
        }
    }
}
