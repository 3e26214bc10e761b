/*
 * Stand-in for the UVC camera library's camera view interface: the view a camera previews into.
 */
package com.serenegiant.widget;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * A view that shows a camera preview.
 */
public interface CameraViewInterface {

    /** Surface events of the view and frames shown in it. */
    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);

        /** A camera frame reached the view. */
        void onFrameAvailable();
    }

    /** The texture the camera draws into. */
    SurfaceTexture getSurfaceTexture();

    /** The owner resumed: frames are shown again. */
    void onResume();

    /** The owner paused: frames are not shown. */
    void onPause();

    void setCallback(Callback callback);
}
