/*
 * Stand-in for the camera library's preview configuration (the device's camera is not available
 * here): target size and lens, built with c2.a.
 */
package androidx.camera.core;

import android.util.Size;

public final class c2 {

    final Size size;
    final i0.d_2 lens;

    private c2(Size size, i0.d_2 lens) {
        this.size = size;
        this.lens = lens;
    }

    public static final class a {
        private Size size = new Size(640, 480);
        private i0.d_2 lens = i0.d_2.BACK;

        public a b(Size targetResolution) {
            size = targetResolution;
            return this;
        }

        public a a(i0.d_2 lensFacing) {
            lens = lensFacing;
            return this;
        }

        public c2 a() {
            return new c2(size, lens);
        }
    }
}
