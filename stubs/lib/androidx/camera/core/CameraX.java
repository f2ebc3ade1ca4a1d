/*
 * Stand-in for the camera library's entry point (the device's camera is not available here). It
 * binds use cases: a preview gets its surface at once, a capture takes pictures while it is bound.
 */
package androidx.camera.core;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {

    public enum LensFacing { BACK, FRONT }

    private static final List<Object> bound = new ArrayList<>();
    private static Context context;

    private CameraX() {
    }

    /** Binds the use cases to the owner; a capture takes the frame size of the preview bound with it. */
    public static synchronized void bindToLifecycle(LifecycleOwner owner, Object... useCases) {
        if (owner instanceof Context) {
            context = (Context) owner;
        }
        PreviewConfig previewConfig = null;
        for (Object useCase : useCases) {
            if (useCase instanceof Preview) {
                previewConfig = ((Preview) useCase).config;
            }
        }
        for (Object useCase : useCases) {
            bound.add(useCase);
            if (useCase instanceof Preview) {
                ((Preview) useCase).bind();
            } else if (useCase instanceof ImageCapture) {
                ((ImageCapture) useCase).bind(previewConfig);
            }
        }
    }

    /** The id of the device's camera facing that way, or null when it has none. */
    public static synchronized String getCameraWithLensFacing(LensFacing lens) {
        boolean present = context != null && context.getPackageManager().hasSystemFeature(
                lens == LensFacing.FRONT ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
        return present ? String.valueOf(lens.ordinal()) : null;
    }

    /** Unbinds every use case. */
    public static synchronized void unbindAll() {
        for (Object useCase : bound) {
            if (useCase instanceof ImageCapture) {
                ((ImageCapture) useCase).bind(null);
            }
        }
        bound.clear();
    }
}
