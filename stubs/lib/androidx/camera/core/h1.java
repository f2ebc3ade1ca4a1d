/*
 * Stand-in for the camera library's capture configuration (the device's camera is not available
 * here): capture mode and lens, built with h1.a.
 */
package androidx.camera.core;

public final class h1 {

    final g1.s mode;
    final i0.d_2 lens;

    private h1(g1.s mode, i0.d_2 lens) {
        this.mode = mode;
        this.lens = lens;
    }

    public static final class a {
        private g1.s mode = g1.s.MIN_LATENCY;
        private i0.d_2 lens = i0.d_2.BACK;

        public a a(g1.s captureMode) {
            mode = captureMode;
            return this;
        }

        public a a(i0.d_2 lensFacing) {
            lens = lensFacing;
            return this;
        }

        public h1 a() {
            return new h1(mode, lens);
        }
    }
}
