/*
 * Stand-in for the camera library's preview configuration (the device's camera is not available
 * here): target size and lens.
 */
package androidx.camera.core;

import android.util.Size;

public final class PreviewConfig {

    final Size size;
    final CameraX.LensFacing lens;

    private PreviewConfig(Size size, CameraX.LensFacing lens) {
        this.size = size;
        this.lens = lens;
    }

    public static final class Builder {
        private Size size = new Size(640, 480);
        private CameraX.LensFacing lens = CameraX.LensFacing.BACK;

        public Builder setTargetResolution(Size targetResolution) {
            size = targetResolution;
            return this;
        }

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            lens = lensFacing;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(size, lens);
        }
    }
}
