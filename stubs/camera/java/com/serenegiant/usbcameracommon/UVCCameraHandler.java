/*
 * Stand-in for the UVC camera library's camera handler factory: makes the handler that drives
 * the stand-in camera (see AbstractUVCCameraHandler).
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;

import com.serenegiant.widget.CameraViewInterface;

/**
 * Camera handler for one activity and its preview view.
 */
public class UVCCameraHandler extends AbstractUVCCameraHandler {

    private UVCCameraHandler(Activity activity, CameraViewInterface view, int width, int height) {
        super(activity, view, width, height);
    }

    /**
     * A handler previewing at width x height into view. encoderType and format are accepted
     * for the caller's sake; the stand-in has no encoder and a single frame format.
     */
    public static UVCCameraHandler createHandler(Activity activity, CameraViewInterface view,
            int encoderType, int width, int height, int format) {
        return new UVCCameraHandler(activity, view, width, height);
    }
}
