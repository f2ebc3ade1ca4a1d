/*
 * Stand-in for the camera library's entry point (the device's camera is not available here), under
 * the name CameraActivity calls. It binds use cases: a preview gets its surface at once, a capture
 * takes pictures while it is bound. d_2 is the lens facing.
 */
package androidx.camera.core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class i0 {

    public enum d_2 { BACK, FRONT }

    private static final List<Object> bound = new ArrayList<>();
    private static Context context;

    private i0() {
    }

    /** Binds the use cases to the owner; a capture takes the frame size of the preview bound with it. */
    public static synchronized void a(LifecycleOwner owner, Object... useCases) {
        if (owner instanceof Context) {
            context = (Context) owner;
        }
        c2 previewConfig = null;
        for (Object useCase : useCases) {
            if (useCase instanceof b2) {
                previewConfig = ((b2) useCase).config;
            }
        }
        for (Object useCase : useCases) {
            bound.add(useCase);
            if (useCase instanceof b2) {
                ((b2) useCase).bind();
            } else if (useCase instanceof g1) {
                ((g1) useCase).bind(previewConfig);
            }
        }
    }

    /** Whether the device has a camera facing that way. */
    public static synchronized boolean a(d_2 lens) {
        return context != null && context.getPackageManager().hasSystemFeature(
                lens == d_2.FRONT ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
    }

    /** Unbinds every use case. */
    public static synchronized void h() {
        for (Object useCase : bound) {
            if (useCase instanceof g1) {
                ((g1) useCase).bind(null);
            }
        }
        bound.clear();
    }
}
