/*
 * Stand-in for the camera library's preview use case (the device's camera is not available here).
 * When bound it hands its listener an output whose b() is the SurfaceTexture the frames go to.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public final class b2 {

    public interface d_2 {
        void a(e_2 output);
    }

    public static final class e_2 {
        private final SurfaceTexture surfaceTexture;

        e_2(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
        }

        public SurfaceTexture b() {
            return surfaceTexture;
        }
    }

    final c2 config;
    private d_2 listener;

    public b2(c2 config) {
        this.config = config;
    }

    public void a(d_2 listener) {
        this.listener = listener;
    }

    void bind() {
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(config.size.getWidth(), config.size.getHeight());
        if (listener != null) {
            listener.a(new e_2(texture));
        }
    }
}
