/*
 * Stand-in for the UVC camera library's preview view: a TextureView that tracks a quarter-turn
 * rotation and passes the camera's frames on to its Callback.
 */
package com.serenegiant.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Camera preview view. Where no GPU window gives the TextureView a SurfaceTexture (as under
 * Robolectric) it makes its own on the first {@link #getSurfaceTexture()}.
 */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {

    private volatile Callback mCallback;
    private volatile boolean mResumed;
    private int mRotate;

    public UVCCameraTextureView(Context context) {
        this(context, null);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view's SurfaceTexture. When the TextureView has none, a new one is made and set on the
     * view, which makes the view available. Call it on the UI thread.
     */
    @Override
    public SurfaceTexture getSurfaceTexture() {
        SurfaceTexture st = super.getSurfaceTexture();
        if (st == null) {
            st = new SurfaceTexture(false);
            setSurfaceTexture(st);
        }
        return st;
    }

    @Override
    public void onResume() {
        mResumed = true;
    }

    @Override
    public void onPause() {
        mResumed = false;
    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Called by the camera handler, on its worker, for each frame it delivers. While resumed,
     * the frame is reported through the Callback's onFrameAvailable.
     */
    public void frameAvailable() {
        Callback callback = mCallback;
        if (mResumed && callback != null) {
            callback.onFrameAvailable();
        }
    }

    /** The rotation in degrees: 0, 90, 180 or 270; 0 at first. */
    public int getRotate() {
        return mRotate;
    }

    /** Advances the rotation a quarter turn (270 goes back to 0). */
    public void setRotate() {
        mRotate = (mRotate + 90) % 360;
    }

    /** Puts the rotation back to 0. */
    public void setSrotate() {
        mRotate = 0;
    }
}
