/*
 * Stand-in for the UVC camera library's camera handler: drives the stand-in camera (open, close,
 * preview, still capture, recording, the camera's own button) without a native driver.
 *
 * Frames: while previewing, a worker thread makes a frame every FRAME_INTERVAL_MS. A frame is a
 * solid colour at the preview size; the colour is computed from the frame number, so it changes
 * from frame to frame. Each frame is passed to the view, which calls its Callback's
 * onFrameAvailable. Nothing is drawn into the preview Surface.
 *
 * Still capture: on the worker, the current frame's colour fills a bitmap at the capture size
 * (updateResolution; the preview size when none is set), which is written as a JPEG to
 * MediaMuxerWrapper.getCaptureFile(activity, ".jpg") and passed to onCaptureComplete.
 *
 * Recording: there is no encoder. startRecording creates an empty .mp4 from
 * MediaMuxerWrapper.getCaptureFile(activity, ".mp4"); it stays empty (0 bytes) and
 * stopRecording only stamps its modification time with the stop time.
 *
 * Close: closing the camera also closes its control block, so the USB monitor reports
 * onDisconnect for it.
 *
 * Camera button: while the camera is open, the handler listens for the broadcast
 * ACTION_CAMERA_BUTTON; its int extra EXTRA_BUTTON_PRESSES is 1 for a single press
 * (onClickButton, the default when the extra is missing) or 2 for a double press (onDoubleButton).
 */
package com.serenegiant.usbcameracommon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.serenegiant.encoder.MediaMuxerWrapper;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handler (on the main looper) that owns the stand-in camera. The camera's work runs on one
 * worker thread that exists while the camera is open.
 */
public abstract class AbstractUVCCameraHandler extends Handler {

    /** Broadcast action that presses the stand-in camera's button. */
    public static final String ACTION_CAMERA_BUTTON =
            "com.serenegiant.usbcameracommon.action.CAMERA_BUTTON";
    /** Int extra of ACTION_CAMERA_BUTTON: 1 for a single press, 2 for a double press. */
    public static final String EXTRA_BUTTON_PRESSES =
            "com.serenegiant.usbcameracommon.extra.BUTTON_PRESSES";

    /** Time between two preview frames: 10 frames a second. */
    private static final long FRAME_INTERVAL_MS = 100;
    private static final int JPEG_QUALITY = 90;

    /** Camera state events. */
    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    /** Result of captureStill, called on the camera's worker thread. */
    public interface OnCaptureCompleteCallback {
        void onCaptureComplete(Bitmap bitmap, String path);
    }

    /** The camera's own button, called on the main thread. */
    public interface CameraButtonListener {
        void onClickButton();

        void onDoubleButton();
    }

    private final Activity mActivity;
    private final CameraViewInterface mView;
    private final List<CameraCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile OnCaptureCompleteCallback mCaptureCallback;
    private volatile CameraButtonListener mButtonListener;

    // Settings.
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mRotate;
    private int mZoomFactor = 1;
    private boolean mSoundRecorder;

    // State; guarded by this.
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private ScheduledExecutorService mWorker;
    private ScheduledFuture<?> mFrameTask;
    private Surface mSurface;
    private int mFrameNumber;
    private int mFrameColor;
    private File mRecordFile;
    private boolean mReleased;

    private final BroadcastReceiver mButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CameraButtonListener listener = mButtonListener;
            if (listener == null) {
                return;
            }
            int presses = intent.getIntExtra(EXTRA_BUTTON_PRESSES, 1);
            if (presses == 1) {
                listener.onClickButton();
            } else if (presses == 2) {
                listener.onDoubleButton();
            }
        }
    };

    protected AbstractUVCCameraHandler(Activity activity, CameraViewInterface view,
            int width, int height) {
        super(activity.getMainLooper());
        mActivity = activity;
        mView = view;
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /** Opens the camera of ctrlBlock (closing one already open) and reports onOpen. */
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        synchronized (this) {
            if (mReleased || ctrlBlock == null) {
                return;
            }
            if (mCtrlBlock != null) {
                close();
            }
            mCtrlBlock = ctrlBlock;
            mWorker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "UVCCamera-standin");
                thread.setDaemon(true);
                return thread;
            });
            IntentFilter filter = new IntentFilter(ACTION_CAMERA_BUTTON);
            if (Build.VERSION.SDK_INT >= 33) {
                // Exported, so a run outside the app (adb am broadcast) can press it too.
                mActivity.registerReceiver(mButtonReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mActivity.registerReceiver(mButtonReceiver, filter);
            }
        }
        for (CameraCallback callback : mCallbacks) {
            callback.onOpen();
        }
    }

    /** Stops recording and preview, closes the camera and its control block and reports onClose. */
    public void close() {
        USBMonitor.UsbControlBlock ctrlBlock;
        synchronized (this) {
            if (mCtrlBlock == null) {
                return;
            }
            stopRecording();
            stopPreview();
            mActivity.unregisterReceiver(mButtonReceiver);
            // A capture already queued still finishes; then the worker thread ends.
            mWorker.shutdown();
            mWorker = null;
            ctrlBlock = mCtrlBlock;
            mCtrlBlock = null;
        }
        ctrlBlock.close();
        for (CameraCallback callback : mCallbacks) {
            callback.onClose();
        }
    }

    /** Closes the camera and drops all callbacks and posted work; the handler is not reusable. */
    public void release() {
        close();
        synchronized (this) {
            mReleased = true;
        }
        removeCallbacksAndMessages(null);
        mCallbacks.clear();
        mCaptureCallback = null;
        mButtonListener = null;
    }

    public synchronized boolean isOpened() {
        return mCtrlBlock != null;
    }

    public synchronized boolean isPreviewing() {
        return mSurface != null;
    }

    public synchronized boolean isRecording() {
        return mRecordFile != null;
    }

    /**
     * Starts delivering frames (see the file comment) and reports onStartPreview. Does nothing
     * while the camera is closed; a running preview is stopped first.
     */
    public void startPreview(Surface surface) {
        synchronized (this) {
            if (mCtrlBlock == null || surface == null) {
                return;
            }
            if (mSurface != null) {
                stopPreview();
            }
            mSurface = surface;
            mFrameNumber = 0;
            mFrameColor = frameColor(0);
            mFrameTask = mWorker.scheduleAtFixedRate(this::deliverFrame, 0, FRAME_INTERVAL_MS,
                    TimeUnit.MILLISECONDS);
        }
        for (CameraCallback callback : mCallbacks) {
            callback.onStartPreview();
        }
    }

    /** Stops the frames, releases the preview Surface and reports onStopPreview. */
    public void stopPreview() {
        synchronized (this) {
            if (mSurface == null) {
                return;
            }
            mFrameTask.cancel(false);
            mFrameTask = null;
            mSurface.release();
            mSurface = null;
        }
        for (CameraCallback callback : mCallbacks) {
            callback.onStopPreview();
        }
    }

    /**
     * Writes the current frame as a JPEG at the capture size, then calls onCaptureComplete with
     * the bitmap and the file's path (see the file comment). Does nothing unless previewing.
     */
    public void captureStill() {
        synchronized (this) {
            if (mSurface == null) {
                return;
            }
            int width = mCaptureWidth > 0 ? mCaptureWidth : mPreviewWidth;
            int height = mCaptureHeight > 0 ? mCaptureHeight : mPreviewHeight;
            int color = mFrameColor;
            mWorker.execute(() -> capture(color, width, height));
        }
    }

    /** Creates an empty .mp4 (no encoder) and reports onStartRecording. Needs a preview. */
    public void startRecording() {
        synchronized (this) {
            if (mSurface == null || mRecordFile != null) {
                return;
            }
            File file = MediaMuxerWrapper.getCaptureFile(mActivity, ".mp4");
            try {
                if (!file.createNewFile()) {
                    throw new IOException("cannot create " + file);
                }
            } catch (IOException e) {
                notifyError(e);
                return;
            }
            mRecordFile = file;
        }
        for (CameraCallback callback : mCallbacks) {
            callback.onStartRecording();
        }
    }

    /** Ends the recording (the .mp4 takes the stop time) and reports onStopRecording. */
    public void stopRecording() {
        synchronized (this) {
            if (mRecordFile == null) {
                return;
            }
            mRecordFile.setLastModified(System.currentTimeMillis());
            mRecordFile = null;
        }
        for (CameraCallback callback : mCallbacks) {
            callback.onStopRecording();
        }
    }

    /** Rotation of the picture in degrees, kept as a setting. */
    public synchronized void updateRotate(int rotate) {
        mRotate = rotate;
    }

    /** Size of still captures. */
    public synchronized void updateResolution(int width, int height) {
        mCaptureWidth = width;
        mCaptureHeight = height;
    }

    /** Size of preview frames. */
    public synchronized void updatePreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /** Zoom factor, kept as a setting. */
    public synchronized void updateZoomFactor(int zoomFactor) {
        mZoomFactor = zoomFactor;
    }

    /** Whether recordings take sound, kept as a setting (the stand-in records no sound). */
    public synchronized void setIsOpenSoundRecorder(boolean open) {
        mSoundRecorder = open;
    }

    public void addCallback(CameraCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(CameraCallback callback) {
        mCallbacks.remove(callback);
    }

    public void setOnCaptureCompleteCallback(OnCaptureCompleteCallback callback) {
        mCaptureCallback = callback;
    }

    public void setOnCameraButtonListener(CameraButtonListener listener) {
        mButtonListener = listener;
    }

    /** Colour of frame number n: red rises and green falls over 64 frames, then it repeats. */
    private static int frameColor(int n) {
        int step = (n % 64) * 4;
        return Color.rgb(step, 255 - step, 128);
    }

    /** Worker: makes the next frame and passes it to the view. */
    private void deliverFrame() {
        synchronized (this) {
            if (mSurface == null) {
                return;
            }
            mFrameNumber++;
            mFrameColor = frameColor(mFrameNumber);
        }
        if (mView instanceof UVCCameraTextureView) {
            ((UVCCameraTextureView) mView).frameAvailable();
        }
    }

    /** Worker: writes a frame of the given colour and size as a JPEG capture file. */
    private void capture(int color, int width, int height) {
        Bitmap bitmap;
        File file;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            file = MediaMuxerWrapper.getCaptureFile(mActivity, ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("JPEG compression failed");
                }
            }
        } catch (IOException | RuntimeException e) {
            notifyError(e);
            return;
        }
        OnCaptureCompleteCallback callback = mCaptureCallback;
        if (callback != null) {
            callback.onCaptureComplete(bitmap, file.getAbsolutePath());
        }
    }

    private void notifyError(Exception e) {
        for (CameraCallback callback : mCallbacks) {
            callback.onError(e);
        }
    }
}
