/*
 * Stand-in for the camera library's capture configuration (the device's camera is not available
 * here): capture mode and lens.
 */
package androidx.camera.core;

public final class ImageCaptureConfig {

    /**
     * Never read by this stub's capture, unlike the library, where it trades latency for quality.
     */
    final ImageCapture.CaptureMode mode;
    final CameraX.LensFacing lens;

    private ImageCaptureConfig(ImageCapture.CaptureMode mode, CameraX.LensFacing lens) {
        this.mode = mode;
        this.lens = lens;
    }

    public static final class Builder {
        private ImageCapture.CaptureMode mode = ImageCapture.CaptureMode.MIN_LATENCY;
        private CameraX.LensFacing lens = CameraX.LensFacing.BACK;

        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            mode = captureMode;
            return this;
        }

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            lens = lensFacing;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(mode, lens);
        }
    }
}
