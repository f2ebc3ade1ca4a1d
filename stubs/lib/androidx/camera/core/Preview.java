/*
 * Stand-in for the camera library's preview use case (the device's camera is not available here).
 * When bound it hands its listener an output whose surface texture is where the frames go.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public final class Preview {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;

        PreviewOutput(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }
    }

    final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    void bind() {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(config.size.getWidth(), config.size.getHeight());
        if (listener != null) {
            listener.onUpdated(new PreviewOutput(texture));
        }
    }
}
