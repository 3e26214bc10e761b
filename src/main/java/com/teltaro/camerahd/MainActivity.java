/*
 * Runs the full-screen preview for a USB (UVC) camera and lets the user take stills, record video
 * and rotate the picture. On the camera type flagged by CameraStatus.isSpecificCameraA, it also
 * lets the user switch among three stored resolution settings. onCreate builds the views and a
 * USBMonitor, and each onStart creates a UVCCameraHandler sized from StartActivity's size lists
 * and registers the monitor; its connect callback opens the camera and starts preview on the
 * view's SurfaceTexture. The resolution index kept in SharedPreferencesUtils is the shared state:
 * getCurrentRatio reads it to set currentWidth, currentHeight and the view's aspect ratio, and
 * setCameraSize and setCameraTakeSize read it to size the handler, so it must be written before
 * they run. Screen clicks and the camera's own button both go through takeCamera and
 * changeCameraMode, while onStop, onDestroy and USB disconnect stop any recording before the
 * handler is closed or released.
 */
package com.teltaro.camerahd;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltaro.camerahd.util.CameraStatus;
import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.PathConfig;
import com.teltaro.camerahd.util.RecordTimer;
import com.teltaro.camerahd.util.SharedHandler;
import com.teltaro.camerahd.util.SharedPreferencesUtils;
import com.teltaro.camerahd.util.SoundPlay;
import com.teltaro.camerahd.util.Utils;
import com.serenegiant.common.BaseActivity;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.AbstractUVCCameraHandler;
import com.serenegiant.usbcameracommon.UVCCameraHandler;
import com.serenegiant.widget.CameraViewInterface;
import com.serenegiant.widget.UVCCameraTextureView;

import java.io.File;
import java.util.List;

public final class MainActivity extends BaseActivity implements CameraDialog.CameraDialogParent {

    /**
     * The take button and the camera's single-press button both act according to this mode;
     * recording is only reachable in MODE_CAPTURE_VIDEO.
     */
    private enum CaptureMode {
        MODE_CAPTURE_PIC, MODE_CAPTURE_VIDEO
    }

    private CaptureMode mCaptureMode;
    /**
     * Set once a USB permission request has been sent, so repeated attach events do not ask again;
     * onDisconnect clears it.
     */
    private boolean mHasRequest = false;
    /**
     * The 640x480 pair is only used by onStart when StartActivity has no custom preview sizes.
     */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;
    private static final int PREVIEW_MODE = 1;
    private static final boolean USE_SURFACE_ENCODER = false;
    private ConstraintLayout rootCameraView;
    private UVCCameraTextureView uvcCameraTextureView;
    private CameraViewInterface mUvcCameraView;
    private ImageView ivCursor;
    private ImageView ivCoordinateSwitch;
    private ImageView ivSoundSwitch;
    private ImageView ivRecorderSwitch;
    private ImageView ivDualCameraSwitch;
    private ImageView ivMainCameraSwitch;
    private ImageView ivSideCameraSwitch;
    private ImageView ivToMedia;
    private ImageView ivChangeMode;
    private ImageView ivTakeButton;
    private ImageView ivRotationButton;
    private ConstraintLayout mainModeSwitchLayout;
    private boolean soundSwitch;
    private boolean recorderSwitch;
    private boolean dualCameraSwitch;
    private boolean mainCameraSwitch;
    private boolean sideCameraSwitch;
    private boolean coordinateSwitch;
    /**
     * Written by getCurrentRatio from the custom size at the stored resolution index; they stay
     * unchanged when that lookup fails.
     */
    private int currentWidth;
    private int currentHeight;
    private RecordTimer mRecordTimer;

    /////////////////Media///////////////////////////
    private boolean isTakeFinish = true;
    /**
     * Path of the last still taken in this activity, null until onCaptureComplete runs; toMedia
     * opens it in preference to scanning the folders.
     */
    private String clickedFilePath;

    /////////////////USBMonitor///////////////////////////
    // for accessing USB and USB camera
    private USBMonitor usbMonitor;
    private UVCCameraHandler mCameraHandler;

    //////////////////SoundPlay//////////////////////////
    private SoundPlay soundPlay;

    //////////////////PROGRESSBAR//////////////////////////
    private ProgressBar loadProgressbar;
    /**
     * True from resume until the first preview frame arrives; onFrameAvailable uses it to hide the
     * spinner only while it is still shown.
     */
    private boolean isProgressbarShow;

    /**
     * Full size of the texture view from its first layout pass, before any ConstraintSet shrinks
     * it; every later resize is computed from these.
     */
    private int cameraViewMaxWidth;
    private int cameraViewMaxHeight;
    /**
     * Property name handed to ObjectAnimator, which animates the view's rotation through the
     * matching setter.
     */
    private static final String ROTATION = "rotation";

    private void toMediaActivity() {
        toMedia();
    }

    /**
     * All three toggles share one sequence. The switches are disabled and preview is stopped, the
     * new resolution index is stored and the view is relaid out for the current angle. The new
     * sizes are pushed to the handler and preview restarts after 100 ms, then the switches are
     * re-enabled once previewing. Storing the index first matters because getCurrentRatio,
     * setCameraSize and setCameraTakeSize all read it.
     */
    private void toggleCameraToDualCamera() {
        // Tapping the already selected setting is a no-op, so preview is not restarted needlessly.
        if (dualCameraSwitch) {
            return;
        }
        closeCameraControlState();
        mCameraHandler.stopPreview();
        SharedPreferencesUtils.setSupportResolution(this, 0);
        // At 90 or 270 degrees the view needs the swapped width and height layout; at 0 or 180 it
        // uses the plain one.
        if (uvcCameraTextureView.getRotate() == 90 || uvcCameraTextureView.getRotate() == 270) {
            updateCameraViewRotate();
        }
        if (uvcCameraTextureView.getRotate() == 180 || uvcCameraTextureView.getRotate() == 0) {
            initCameraView();
        }
        setCameraSize();
        setCameraTakeSize();
        // The 100 ms delay gives stopPreview time to take effect on the handler before a new
        // preview is started on the same surface.
        mCameraHandler.postDelayed(this::startPreview, 100);
        changeDualCameraSwitch(true);
        changeMainCameraSwitch(false);
        changeSideCameraSwitch(false);
        openCameraControlStateWhenPreviewing(3);
    }

    private void toggleCameraToMainCamera() {
        if (mainCameraSwitch) {
            return;
        }
        closeCameraControlState();
        mCameraHandler.stopPreview();
        // The main setting is stored as index 2, while dual uses 0 and side uses 1.
        SharedPreferencesUtils.setSupportResolution(this, 2);
        if (uvcCameraTextureView.getRotate() == 90 || uvcCameraTextureView.getRotate() == 270) {
            updateCameraViewRotate();
        }
        if (uvcCameraTextureView.getRotate() == 180 || uvcCameraTextureView.getRotate() == 0) {
            initCameraView();
        }
        setCameraSize();
        setCameraTakeSize();
        mCameraHandler.postDelayed(this::startPreview, 100);
        changeDualCameraSwitch(false);
        changeMainCameraSwitch(true);
        changeSideCameraSwitch(false);
        openCameraControlStateWhenPreviewing(3);
    }

    private void toggleCameraToSideCamera() {
        if (sideCameraSwitch) {
            return;
        }
        closeCameraControlState();
        mCameraHandler.stopPreview();
        SharedPreferencesUtils.setSupportResolution(this, 1);
        if (uvcCameraTextureView.getRotate() == 90 || uvcCameraTextureView.getRotate() == 270) {
            updateCameraViewRotate();
        }
        if (uvcCameraTextureView.getRotate() == 180 || uvcCameraTextureView.getRotate() == 0) {
            initCameraView();
        }
        setCameraSize();
        setCameraTakeSize();
        mCameraHandler.postDelayed(this::startPreview, 100);
        changeDualCameraSwitch(false);
        changeMainCameraSwitch(false);
        changeSideCameraSwitch(true);
        openCameraControlStateWhenPreviewing(3);
    }

    /**
     * Polls once a second and re-enables the switches as soon as the handler reports previewing.
     * With tryTime 3 it checks up to four times, about four seconds in all. If preview never
     * starts, only onStartPreview can enable them again.
     */
    private void openCameraControlStateWhenPreviewing(int tryTime) {
        SharedHandler.getInstance().getHandler().postDelayed(() -> {
            if (mCameraHandler != null && mCameraHandler.isPreviewing()) {
                openCameraControlState();
            } else {
                if (tryTime > 0) {
                    openCameraControlStateWhenPreviewing(tryTime - 1);
                }
            }
        }, 1000);
    }

    private void openCameraControlState() {
        ivDualCameraSwitch.setEnabled(true);
        ivMainCameraSwitch.setEnabled(true);
        ivSideCameraSwitch.setEnabled(true);
    }

    private void closeCameraControlState() {
        ivDualCameraSwitch.setEnabled(false);
        ivMainCameraSwitch.setEnabled(false);
        ivSideCameraSwitch.setEnabled(false);
    }

    /**
     * Flips whether sound is recorded with video; the flag is read when takeVideo decides whether
     * audio permission is needed.
     */
    private void toggleRecordingSoundSwitch() {
        openAudio();
    }

    /**
     * Switching back to photo mode stops a running recording first, so the timer and hidden
     * controls are restored before the video-only button is hidden.
     */
    private void changeCameraMode() {
        if (mCaptureMode == CaptureMode.MODE_CAPTURE_PIC) {
            mCaptureMode = CaptureMode.MODE_CAPTURE_VIDEO;
            ivRecorderSwitch.setVisibility(View.VISIBLE);
            ivTakeButton.setImageResource(R.drawable.ui_recording_start);
            ivChangeMode.setImageResource(R.drawable.ui_mode_photo);
        } else {
            if (mCameraHandler.isRecording()) {
                stopRecording();
            }
            mCaptureMode = CaptureMode.MODE_CAPTURE_PIC;
            ivRecorderSwitch.setVisibility(View.GONE);
            ivTakeButton.setImageResource(R.drawable.ui_takephoto);
            ivChangeMode.setImageResource(R.drawable.ui_mode_recording);
        }
    }

    private void exitCamera() {
        if (mCameraHandler.isRecording()) {
            stopRecording();
        }
        this.finish();
    }

    /**
     * The coordinate state only controls the cursor image's visibility and is not persisted;
     * initCoordinateSwitch always starts it off.
     */
    private void changeCoordinateSwitch(boolean coordinateSwitch) {
        if (coordinateSwitch) {
            ivCoordinateSwitch.setImageResource(R.drawable.ui_coordinate_open);
            ivCursor.setVisibility(View.VISIBLE);
        } else {
            ivCoordinateSwitch.setImageResource(R.drawable.ui_coordinate_close);
            ivCursor.setVisibility(View.GONE);
        }
        this.coordinateSwitch = coordinateSwitch;
    }

    /**
     * Updates the icon, persists the value and keeps the field in step; soundPlay receives this
     * flag on every shutter and recording sound.
     */
    private void changeSoundSwitch(boolean soundSwitch) {
        if (soundSwitch) {
            ivSoundSwitch.setImageResource(R.drawable.ui_sound_open);
        } else {
            ivSoundSwitch.setImageResource(R.drawable.ui_sound_close);
        }
        SharedPreferencesUtils.setSoundSwitch(this, soundSwitch);
        this.soundSwitch = soundSwitch;
    }

    private void changeRecorderSwitch(boolean recorderSwitch) {
        if (recorderSwitch) {
            ivRecorderSwitch.setImageResource(R.drawable.ui_recorder_open);
        } else {
            ivRecorderSwitch.setImageResource(R.drawable.ui_recorder_close);
        }
        SharedPreferencesUtils.setRecorderSwitch(this, recorderSwitch);
        this.recorderSwitch = recorderSwitch;
    }

    /**
     * These three setters only change the flag and icon. The toggle methods call all three so that
     * exactly one setting is marked selected.
     */
    private void changeDualCameraSwitch(boolean dualCameraSwitch) {
        this.dualCameraSwitch = dualCameraSwitch;
        if (dualCameraSwitch) {
            ivDualCameraSwitch.setImageResource(R.drawable.ui_dualcamera_open);
        } else {
            ivDualCameraSwitch.setImageResource(R.drawable.ui_dualcamera_close);
        }
    }

    private void changeMainCameraSwitch(boolean mainCameraSwitch) {
        this.mainCameraSwitch = mainCameraSwitch;
        if (mainCameraSwitch) {
            ivMainCameraSwitch.setImageResource(R.drawable.ui_maincamera_open);
        } else {
            ivMainCameraSwitch.setImageResource(R.drawable.ui_maincamera_close);
        }
    }

    private void changeSideCameraSwitch(boolean sideCameraSwitch) {
        this.sideCameraSwitch = sideCameraSwitch;
        if (sideCameraSwitch) {
            ivSideCameraSwitch.setImageResource(R.drawable.ui_sidecamera_open);
        } else {
            ivSideCameraSwitch.setImageResource(R.drawable.ui_sidecamera_close);
        }
    }

    /**
     * The checks are independent, but neither action changes mCaptureMode, so only one of them
     * runs per call.
     */
    private void takeCamera() {
        if (mCaptureMode == CaptureMode.MODE_CAPTURE_PIC) {
            takePhoto();
        }
        if (mCaptureMode == CaptureMode.MODE_CAPTURE_VIDEO) {
            takeVideo();
        }
    }

    private static final int REQUEST_CODE_ASK_RECORDER_WITH_AUDIO = 4;

    private int zoomFactor = 1;

    /**
     * Sends the current factor, then advances it in a cycle 1, 2, 3, 4, 5, 1: for example 5 % 5 +
     * 1 gives 1 and 3 % 5 + 1 gives 4.
     */
    private void updateZoomFactor() {
        LogUtil.d("zoomFactor = " + zoomFactor);
        mCameraHandler.updateZoomFactor(zoomFactor);
        zoomFactor = zoomFactor % 5 + 1;
    }

    /**
     * Rotation is ignored unless preview is running. The button stays disabled for 1.5 s so a
     * second tap cannot restart preview while the 500 ms animation and the 100 ms restart are
     * still pending.
     */
    private void rotateByClick() {
        if (mCameraHandler != null && !mCameraHandler.isPreviewing()) {
            return;
        }
        ivRotationButton.setEnabled(false);
        mCameraHandler.stopPreview();
        uvcCameraTextureView.setRotate();
        rotating();
        // The handler gets the same angle as the view, so captured output can follow the displayed
        // orientation.
        mCameraHandler.updateRotate(uvcCameraTextureView.getRotate());
        mCameraHandler.postDelayed(this::startPreview, 100);
        SharedHandler.getInstance().getHandler().postDelayed(() -> ivRotationButton.setEnabled(true), 1500);
    }

    /**
     * Reads the angle already set on the view, resizes the view for it and animates from the angle
     * 90 degrees below. The default case covers 0 by animating 270 to 360, which ends at the same
     * orientation as 0.
     */
    private void rotating() {
        ObjectAnimator rotation;
        switch (uvcCameraTextureView.getRotate()) {
            case 90:
                updateCameraViewRotate();
                rotation = ObjectAnimator.ofFloat(uvcCameraTextureView, ROTATION, 0f, 90f);
                break;
            case 180:
                initCameraView();
                rotation = ObjectAnimator.ofFloat(uvcCameraTextureView, ROTATION, 90f, 180f);
                break;
            case 270:
                updateCameraViewRotate();
                rotation = ObjectAnimator.ofFloat(uvcCameraTextureView, ROTATION, 180f, 270f);
                break;
            default:
                initCameraView();
                rotation = ObjectAnimator.ofFloat(uvcCameraTextureView, ROTATION, 270f, 360f);
                break;
        }
        rotation.setDuration(500);
        rotation.start();
    }

    private void openAudio() {
        // Both expressions read the old recorderSwitch, so the handler and the stored flag receive
        // the same new value; changeRecorderSwitch then updates the field.
        mCameraHandler.setIsOpenSoundRecorder(!recorderSwitch);
        changeRecorderSwitch(!recorderSwitch);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("onCreate:");
        setContentView(R.layout.activity_main);
        // Views are set up before the USBMonitor exists, so the handler and layout state are ready
        // before any device callback can arrive.
        initWidget();
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));
        // USBモニターを生成
        usbMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        soundPlay = new SoundPlay(this);
    }

    /**
     * The camera switches are initialised before getCurrentRatio on purpose. On the flagged
     * camera, initDualCameraSwitch stores index 0, and getCurrentRatio then loads currentWidth and
     * currentHeight for that index before onStart builds the handler with them.
     */
    private void initWidget() {
        rootCameraView = findViewById(R.id.camera_root);
        mainModeSwitchLayout = findViewById(R.id.main_mode_switch);
        uvcCameraTextureView = findViewById(R.id.camera_view);
        ImageView ivCameraBack = findViewById(R.id.iv_camera_back);
        TextView tvRecordTime = findViewById(R.id.tv_record_time);

        ivCursor = findViewById(R.id.main_cursor);
        ivCoordinateSwitch = findViewById(R.id.coordinate_switch);
        ivSoundSwitch = findViewById(R.id.sound_switch);
        ivRecorderSwitch = findViewById(R.id.recorder_switch);
        ivDualCameraSwitch = findViewById(R.id.dualcamera_switch);
        ivMainCameraSwitch = findViewById(R.id.maincamera_switch);
        ivSideCameraSwitch = findViewById(R.id.sidecamera_switch);
        ivToMedia = findViewById(R.id.iv_main_media);
        ivChangeMode = findViewById(R.id.mode_change);
        ivTakeButton = findViewById(R.id.iv_camera_take);
        ivRotationButton = findViewById(R.id.iv_set_rotation);
        initDualCameraSwitch();
        initMainCameraSwitch();
        initSideCameraSwitch();

        getCurrentRatio();
        // Only registers a layout listener; the sizing and initial rotation happen after the first
        // layout pass.
        getCameraViewMaxSize();

        initCoordinateSwitch();
        initSoundSwitch();
        initRecorderSwitch();
        initCameraMode();
        this.mUvcCameraView = uvcCameraTextureView;

        ivCameraBack.setOnClickListener(mOnClickListener);
        mRecordTimer = new RecordTimer(this, tvRecordTime);
        ivCursor.setOnClickListener(mOnClickListener);
        ivCoordinateSwitch.setOnClickListener(mOnClickListener);
        ivSoundSwitch.setOnClickListener(mOnClickListener);
        ivRecorderSwitch.setOnClickListener(mOnClickListener);
        ivDualCameraSwitch.setOnClickListener(mOnClickListener);
        ivMainCameraSwitch.setOnClickListener(mOnClickListener);
        ivSideCameraSwitch.setOnClickListener(mOnClickListener);
        ivToMedia.setOnClickListener(mOnClickListener);
        ivChangeMode.setOnClickListener(mOnClickListener);
        ivTakeButton.setOnClickListener(mOnClickListener);
        ivRotationButton.setOnClickListener(mOnClickListener);

        loadProgressbar = findViewById(R.id.load_progressbar);
        // The spinner shows until onFrameAvailable sees the first preview frame.
        loadProgressbar.setVisibility(View.VISIBLE);
        isProgressbarShow = true;
    }

    private void initCoordinateSwitch() {
        this.coordinateSwitch = false;
        changeCoordinateSwitch(this.coordinateSwitch);
    }

    private void initSoundSwitch() {
        soundSwitch = SharedPreferencesUtils.getSoundSwitch(this);
        changeSoundSwitch(this.soundSwitch);
    }

    private void initRecorderSwitch() {
        recorderSwitch = SharedPreferencesUtils.getRecorderSwitch(this);
        changeRecorderSwitch(this.recorderSwitch);
    }

    private void initDualCameraSwitch() {
        changeDualCameraSwitch(true);
        // On the flagged camera the three switches are shown but stay disabled until preview
        // starts; on other cameras their visibility is left as the layout defines it.
        if (CameraStatus.isSpecificCameraA) {
            SharedPreferencesUtils.setSupportResolution(this, 0);
            ivDualCameraSwitch.setVisibility(View.VISIBLE);
            ivDualCameraSwitch.setEnabled(false);
        }
    }

    private void initMainCameraSwitch() {
        changeMainCameraSwitch(false);
        if (CameraStatus.isSpecificCameraA) {
            ivMainCameraSwitch.setVisibility(View.VISIBLE);
            ivMainCameraSwitch.setEnabled(false);
        }
    }

    private void initSideCameraSwitch() {
        changeSideCameraSwitch(false);
        if (CameraStatus.isSpecificCameraA) {
            ivSideCameraSwitch.setVisibility(View.VISIBLE);
            ivSideCameraSwitch.setEnabled(false);
        }
    }

    private void initCameraMode() {
        this.mCaptureMode = CaptureMode.MODE_CAPTURE_PIC;
        ivTakeButton.setImageResource(R.drawable.ui_takephoto);
    }

    /**
     * Returns the view's height-to-width ratio and, as a side effect, sets currentWidth and
     * currentHeight from the custom size at the stored index. For example 1280x720 gives 0.5625.
     * The flagged camera uses 3/8 at index 0, which equals 960/2560, the capture size
     * setCameraTakeSize picks there, and 9/16 otherwise. A missing list, an index past its end or
     * a zero width falls back to 1/2 and leaves the fields unchanged.
     */
    private float getCurrentRatio() {
        int resolution = SharedPreferencesUtils.getSupportResolution(this);
        if (StartActivity.mCustomPreviewSizes != null && StartActivity.mCustomPreviewSizes.size() > resolution && StartActivity.mCustomPreviewSizes.get(resolution).width > 0) {
            currentWidth = StartActivity.mCustomPreviewSizes.get(resolution).width;
            currentHeight = StartActivity.mCustomPreviewSizes.get(resolution).height;
            LogUtil.d("width = " + currentWidth + " | height= " + currentHeight);
            if (CameraStatus.isSpecificCameraA) {
                if (resolution == 0) {
                    return 3f / 8;
                } else {
                    return 9f / 16;
                }
            } else {
                return (float) currentHeight / currentWidth;
            }
        }
        return 1f / 2;
    }

    private void getCameraViewMaxSize() {
        // The listener removes itself after the first call, so later relayouts caused by
        // ConstraintSet changes do not overwrite the maximum size.
        uvcCameraTextureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cameraViewMaxWidth = uvcCameraTextureView.getWidth();
                cameraViewMaxHeight = uvcCameraTextureView.getHeight();
                initCameraView();
                initRotation();
                // 布局完成后执行其他操作
                uvcCameraTextureView.getViewTreeObserver().removeOnGlobalLayoutListener(this); // 移除监听器
            }
        });
    }

    /**
     * Fills the full width and derives the height from the ratio; for example a 1080-wide view at
     * 9/16 becomes 1080x607, centred in the parent. The pivot is set in a post so it uses the size
     * after this layout change.
     */
    private void initCameraView() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootCameraView);
        float ratio = getCurrentRatio();
        int cameraViewHeight = (int) (cameraViewMaxWidth * ratio);
        constraintSet.constrainWidth(R.id.camera_view, cameraViewMaxWidth);
        constraintSet.constrainHeight(R.id.camera_view, cameraViewHeight);
        constraintSet.centerHorizontally(R.id.camera_view, ConstraintSet.PARENT_ID);
        constraintSet.centerVertically(R.id.camera_view, ConstraintSet.PARENT_ID);
        constraintSet.applyTo(rootCameraView);
        // 在旋转之前设置旋转中心为View的中心
        uvcCameraTextureView.post(this::setRotationPivot);

    }

    /**
     * Used at 90 and 270 degrees, where the view is turned sideways, so its width becomes the
     * on-screen height. For a 1080x1920 area at 3/8, 0.5625 > 0.375 gives height 1080 and width
     * 2880. At 9/16 the test is false, giving width 1920 and height 1080, which fills the screen
     * once rotated.
     */
    private void updateCameraViewRotate() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootCameraView);
        float ratio = getCurrentRatio();

        if (((float) cameraViewMaxWidth / cameraViewMaxHeight) > ratio) {
            constraintSet.constrainHeight(R.id.camera_view, cameraViewMaxWidth);
            constraintSet.constrainWidth(R.id.camera_view, (int) (cameraViewMaxWidth / ratio));
        } else {
            constraintSet.constrainWidth(R.id.camera_view, cameraViewMaxHeight);
            constraintSet.constrainHeight(R.id.camera_view, (int) (cameraViewMaxHeight * ratio));
        }

        constraintSet.centerHorizontally(R.id.camera_view, ConstraintSet.PARENT_ID);
        constraintSet.centerVertically(R.id.camera_view, ConstraintSet.PARENT_ID);
        constraintSet.applyTo(rootCameraView);
        uvcCameraTextureView.post(this::setRotationPivot);
    }

    /**
     * Pivoting about the centre keeps the rotated view centred instead of swinging around its
     * top-left corner; for 1080x607 the pivot is (540, 303.5).
     */
    private void setRotationPivot() {
        float centerX = uvcCameraTextureView.getWidth() / 2.0f;
        float centerY = uvcCameraTextureView.getHeight() / 2.0f;
        uvcCameraTextureView.setPivotX(centerX);
        uvcCameraTextureView.setPivotY(centerY);
    }

    /**
     * Puts the view and the handler back to angle 0 together so the two never disagree about
     * orientation.
     */
    private void resetRotation() {
        uvcCameraTextureView.setRotation(0f);
        mCameraHandler.updateRotate(0);
        uvcCameraTextureView.setSrotate();
    }

    /**
     * One listener serves every control and dispatches on the view id; ids not listed are ignored.
     */
    private final View.OnClickListener mOnClickListener = v -> {
        if (v.getId() == R.id.iv_camera_back) {
            exitCamera();
        } else if (v.getId() == R.id.coordinate_switch) {
            changeCoordinateSwitch(!this.coordinateSwitch);
        } else if (v.getId() == R.id.sound_switch) {
            changeSoundSwitch(!this.soundSwitch);
        } else if (v.getId() == R.id.recorder_switch) {
            toggleRecordingSoundSwitch();
        } else if (v.getId() == R.id.dualcamera_switch) {
            toggleCameraToDualCamera();
        } else if (v.getId() == R.id.maincamera_switch) {
            toggleCameraToMainCamera();
        } else if (v.getId() == R.id.sidecamera_switch) {
            toggleCameraToSideCamera();
        } else if (v.getId() == R.id.iv_main_media) {
            toMediaActivity();
        } else if (v.getId() == R.id.mode_change) {
            changeCameraMode();
        } else if (v.getId() == R.id.iv_camera_take) {
            takeCamera();
        } else if (v.getId() == R.id.iv_set_rotation) {
            rotateByClick();
        }
    };

    /**
     * The monitor must be registered for attach and connect callbacks to reach
     * mOnDeviceConnectListener, which opens the camera.
     */
    private void startUsbCamera() {
        this.usbMonitor.register();
        if (mUvcCameraView != null) {
            mUvcCameraView.onResume();
        }
    }

    /**
     * A running recording is stopped and its timer cleared before close, so the file is finalised
     * while the camera is still open. The monitor is unregistered last, after the view is paused.
     */
    private void stopUsbCamera() {
        if (mCameraHandler.isOpened()) {
            if (mCameraHandler.isRecording()) {
                soundPlay.playRecStop(soundSwitch);
                mCameraHandler.stopRecording();
                mRecordTimer.clearTime();
                mRecordTimer.cancelShowTimer();
            }
        }
        mCameraHandler.close();
        if (mUvcCameraView != null) {
            mUvcCameraView.onPause();
        }
        this.usbMonitor.unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d("onStart:");
        // Without a connected camera recorded in CameraStatus the activity finishes at once,
        // leaving mCameraHandler null; onStop checks for that.
        if (!CameraStatus.isConnect) {
            finish();
            return;
        }
        // With no custom sizes the handler starts at 640x480. Otherwise it starts at the size that
        // getCurrentRatio stored during initWidget. A new handler is created on every start that
        // passes the connection check; the previous start's handler, closed in onStop, is
        // released first.
        if (mCameraHandler != null) {
            mCameraHandler.release();
        }
        if (StartActivity.mCustomPreviewSizes == null || StartActivity.mCustomPreviewSizes.isEmpty()) {
            mCameraHandler = UVCCameraHandler.createHandler(this, mUvcCameraView, PREVIEW_MODE, PREVIEW_WIDTH, PREVIEW_HEIGHT, 1);
        } else {
            mCameraHandler = UVCCameraHandler.createHandler(this, mUvcCameraView, PREVIEW_MODE, currentWidth, currentHeight, 1);
        }
        // The preview and capture sizes are set from the stored index before the camera opens, so
        // the first preview already uses them.
        setCameraSize();
        setCameraTakeSize();
        mCameraHandler.addCallback(mCameraCallback);
        mCameraHandler.setOnCaptureCompleteCallback(captureCompleteCallback);
        mCameraHandler.setOnCameraButtonListener(cameraButtonListener);
        // The handler gets the view's current angle and the persisted audio flag, so a recreated
        // handler matches what the screen shows.
        mCameraHandler.updateRotate(uvcCameraTextureView.getRotate());
        mCameraHandler.setIsOpenSoundRecorder(SharedPreferencesUtils.getRecorderSwitch(this));
        // Registration comes last so that any connect callback finds a fully configured handler.
        startUsbCamera();
    }

    /**
     * On the flagged camera index 0 captures at 2560x960 and any other index at 1920x1080; other
     * cameras capture at the current custom size.
     */
    private void setCameraTakeSize() {
        if (CameraStatus.isSpecificCameraA) {
            if (SharedPreferencesUtils.getSupportResolution(this) == 0) {
                mCameraHandler.updateResolution(2560, 960);
            } else {
                mCameraHandler.updateResolution(1920, 1080);
            }
        } else {
            mCameraHandler.updateResolution(currentWidth, currentHeight);
        }
    }

    /**
     * An index at or beyond the end of mPreviewSizes falls back to its last entry. For example,
     * with two sizes, index 2 uses entry 1, and otherwise the current custom size is used.
     */
    private void setCameraSize() {
        int resolution = SharedPreferencesUtils.getSupportResolution(this);
        if (StartActivity.mPreviewSizes != null && resolution >= StartActivity.mPreviewSizes.size()) {
            mCameraHandler.updatePreviewSize(StartActivity.mPreviewSizes.get(StartActivity.mPreviewSizes.size() - 1).width, StartActivity.mPreviewSizes.get(StartActivity.mPreviewSizes.size() - 1).height);
        } else {
            mCameraHandler.updatePreviewSize(currentWidth, currentHeight);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtil.d("onResume");
        // Each resume shows the spinner again, so it covers the gap until the reconnected camera
        // delivers its first frame.
        loadProgressbar.setVisibility(View.VISIBLE);
        isProgressbarShow = true;
        mUvcCameraView.setCallback(new CameraViewInterface.Callback() {
            @Override
            public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
            }

            @Override
            public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
            }

            @Override
            public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
            }

            @Override
            public void onFrameAvailable() {
                // The hide is posted through SharedHandler; frames that arrive before that task
                // runs each post another hide, which only repeats the same change.
                if (isProgressbarShow) {
                    SharedHandler.getInstance().getHandler().post(() -> {
                        loadProgressbar.setVisibility(View.GONE);
                        isProgressbarShow = false;
                    });
                }
            }
        });
    }

    /**
     * Called once after the first layout; it sets the starting angle on the view, animates to it
     * and tells the handler, like rotateByClick but without restarting preview.
     */
    private void initRotation() {
        uvcCameraTextureView.setRotate();
        rotating();
        mCameraHandler.updateRotate(uvcCameraTextureView.getRotate());
    }

    @Override
    protected void onPause() {
        LogUtil.d("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtil.d("onStop:");
        // the handler is never created when onStart finished early without a connection
        if (mCameraHandler != null) {
            // stopRecording also restores the hidden controls and icon; stopUsbCamera then sees no
            // recording and just closes the camera.
            if (mCameraHandler.isRecording()) {
                stopRecording();
            }
            stopUsbCamera();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mCameraHandler != null) {
            // The callback is removed before release so no camera events reach this activity while
            // it is being destroyed.
            mCameraHandler.removeCallback(mCameraCallback);
            mCameraHandler.release();
            LogUtil.d("onDestroy: mCameraHandler is released");
            mCameraHandler = null;
        }
        if (this.usbMonitor != null) {
            try {
                // The handler is released and waited on for 100 ms before the monitor is
                // destroyed; an interrupt is only logged and teardown continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtil.e(e.toString());
            }
            this.usbMonitor.destroy();
            LogUtil.d("onDestroy: mUSBMonitor is released");
            this.usbMonitor = null;
        }
        // Dropping the view reference makes startUsbCamera and stopUsbCamera skip the view calls
        // if anything runs after this point.
        mUvcCameraView = null;
        mRecordTimer.release();
        soundPlay.release();
        LogUtil.d("onDestroy: all is released");
        super.onDestroy();
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the audio request code is handled; results for any other code are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ASK_RECORDER_WITH_AUDIO:
                handleAudioRecordingPermissionResult(grantResults);
                break;
        }
    }

    private void handleAudioRecordingPermissionResult(@NonNull int[] grantResults) {
        // A grant starts recording straight away, so the take press that triggered the request
        // still produces a video; an empty result counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            Toast.makeText(this, getString(R.string.text_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Uses the first filter from the device_filter resource and takes the first matching device.
     * Permission is requested at most once until onDisconnect clears mHasRequest, and the monitor
     * reports the outcome through onConnect.
     */
    private void setDefaultUsbDevice() {
        final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        final List<UsbDevice> usbDevices = usbMonitor.getDeviceList(filter.get(0));
        if (!usbDevices.isEmpty()) {
            LogUtil.d("DevicesList: " + usbDevices.size());
            UsbDevice device = usbDevices.get(0);
            LogUtil.d("get device id = " + device.getVendorId());
            LogUtil.d("get device id = " + device.getProductId());
            if (!mHasRequest) {
                usbMonitor.requestPermission(device);
                mHasRequest = true;
            }
        }
    }

    /**
     * Does nothing if the texture is not ready yet or the handler is gone. Each call wraps the
     * current SurfaceTexture in a new Surface for the handler.
     */
    private void startPreview() {
        final SurfaceTexture st = mUvcCameraView.getSurfaceTexture();
        if (st != null && mCameraHandler != null) {
            mCameraHandler.startPreview(new Surface(st));
        }
    }

    /**
     * Presses are ignored unless preview is running; each press either starts or stops a
     * recording. Audio permission is only required when sound recording is on, and a missing grant
     * defers the start to onRequestPermissionsResult.
     */
    private void takeVideo() {
        if (mCameraHandler.isPreviewing()) {
            if (!mCameraHandler.isRecording()) {
                if (recorderSwitch) {
                    // 録音権限の有無の確認
                    if (checkPermission(Manifest.permission.RECORD_AUDIO)) {
                        startRecording();
                    } else {
                        requestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_CODE_ASK_RECORDER_WITH_AUDIO);
                    }
                } else {
                    startRecording();
                }
            } else {
                stopRecording();
            }
        }

    }

    /**
     * The sound and timer start before the handler does. The media, mode, rotation and camera
     * switch controls are hidden but keep their space, so nothing can change the stream
     * mid-recording.
     */
    private void startRecording() {
        soundPlay.playRecStart(soundSwitch);
        mRecordTimer.initTime();
        mRecordTimer.startShowTimer();
        mCameraHandler.startRecording();
        ivTakeButton.setImageResource(R.drawable.ui_recording_end);
        ivToMedia.setVisibility(View.INVISIBLE);
        ivChangeMode.setVisibility(View.INVISIBLE);
        ivRotationButton.setVisibility(View.INVISIBLE);
        mainModeSwitchLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirrors startRecording step for step and makes the hidden controls visible again.
     */
    private void stopRecording() {
        soundPlay.playRecStop(soundSwitch);
        mCameraHandler.stopRecording();
        mRecordTimer.clearTime();
        mRecordTimer.cancelShowTimer();
        ivTakeButton.setImageResource(R.drawable.ui_recording_start);
        ivToMedia.setVisibility(View.VISIBLE);
        ivChangeMode.setVisibility(View.VISIBLE);
        ivRotationButton.setVisibility(View.VISIBLE);
        mainModeSwitchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 静止画像撮影
     */
    private void takePhoto() {
        // isTakeFinish blocks a second still, and the media button is disabled, while one is
        // pending. Only onCaptureComplete sets both back, so if no capture completes, no further
        // photo can be taken.
        if (mCameraHandler.isPreviewing() && isTakeFinish) {
            isTakeFinish = false;
            ivToMedia.setEnabled(false);
            soundPlay.playShutter(soundSwitch);
            mCameraHandler.captureStill();
        }
    }

    /**
     * The thumbnail, path and flags are updated inside runOnUiThread because they touch views.
     * This is the only place that clears the pending-capture block set in takePhoto.
     */
    private final AbstractUVCCameraHandler.OnCaptureCompleteCallback captureCompleteCallback = new AbstractUVCCameraHandler.OnCaptureCompleteCallback() {
        @Override
        public void onCaptureComplete(Bitmap bitmap, String path) {
            runOnUiThread(() -> {
                LogUtil.d("onCaptureComplete:" + bitmap);
                ivToMedia.setImageBitmap(bitmap);
                clickedFilePath = path;
                isTakeFinish = true;
                ivToMedia.setEnabled(true);
            });
        }
    };

    /**
     * True when any of the photo, video or document folders holds something. toMedia only searches
     * the photo and video folders, so with documents alone and no clickedFilePath no activity
     * starts.
     */
    private boolean checkMediaData() {
        File fileDirPic = new File(PathConfig.getRootPath(this) + PathConfig.PHOTOS_PATH);
        File fileDirVideo = new File(PathConfig.getRootPath(this) + PathConfig.VIDEOS_PATH);
        File fileDirReference = new File(PathConfig.getRootPath(this) + PathConfig.DOCS_PATH);
        return !Utils.isDirectoryEmpty(fileDirPic) || !Utils.isDirectoryEmpty(fileDirVideo) || !Utils.isDirectoryEmpty(fileDirReference);
    }

    // 判断最新文件
    private File getLatestFile(File folder) {
        // Only regular files count; a missing or unreadable folder gives null from listFiles and
        // is treated like an empty one.
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }

        File latestFile = files[0];
        for (File file : files) {
            // A strict greater-than keeps the earliest file in array order when modification times
            // tie.
            if (file.lastModified() > latestFile.lastModified()) {
                latestFile = file;
            }
        }

        return latestFile;
    }

    /**
     * The last still from this session wins if there is one. Otherwise the newer of the latest
     * photo and latest video is opened, for example a photo at 1000 and a video at 2000 opens the
     * video. Equal times open the photo.
     */
    private void toMedia() {
        if (checkMediaData()) {
            if (clickedFilePath != null) {
                Intent intent = new Intent(this, ImagePagerActivity.class);
                intent.putExtra("filePath", clickedFilePath);
                startActivity(intent);
            } else {
                File photoFolder = new File(PathConfig.getRootPath(this) + PathConfig.PHOTOS_PATH);
                File videoFolder = new File(PathConfig.getRootPath(this) + PathConfig.VIDEOS_PATH);

                File latestPhoto = getLatestFile(photoFolder);
                File latestVideo = getLatestFile(videoFolder);

                if (latestPhoto != null && latestVideo != null) {
                    long photoModified = latestPhoto.lastModified();
                    long videoModified = latestVideo.lastModified();

                    if (photoModified > videoModified) {
                        startImagePagerActivity(latestPhoto);
                    } else if (videoModified > photoModified) {
                        startImagePagerActivity(latestVideo);
                    } else {
                        startImagePagerActivity(latestPhoto);
                    }
                } else if (latestPhoto != null) {
                    startImagePagerActivity(latestPhoto);
                } else if (latestVideo != null) {
                    startImagePagerActivity(latestVideo);
                }
            }
        }
    }


    /**
     * ImagePagerActivity receives the absolute path under the "filePath" extra, the same key
     * toMedia uses for clickedFilePath.
     */
    private void startImagePagerActivity(File file) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        startActivity(intent);
    }

    private final AbstractUVCCameraHandler.CameraCallback mCameraCallback = new AbstractUVCCameraHandler.CameraCallback() {
        @Override
        public void onOpen() {
            LogUtil.d("Camera open");
        }

        @Override
        public void onClose() {
            LogUtil.d("Camera close");
        }

        // On the flagged camera this re-enables the camera switches as soon as preview starts,
        // alongside the polling in openCameraControlStateWhenPreviewing.
        @Override
        public void onStartPreview() {
            LogUtil.d("Camera start preview");
            SharedHandler.getInstance().getHandler().post(() -> {
                if (CameraStatus.isSpecificCameraA) {
                    ivDualCameraSwitch.setEnabled(true);
                    ivMainCameraSwitch.setEnabled(true);
                    ivSideCameraSwitch.setEnabled(true);
                }
            });
        }

        @Override
        public void onStopPreview() {
            LogUtil.d("Camera stop preview");
        }

        @Override
        public void onStartRecording() {
            LogUtil.d("Camera start record");
        }

        @Override
        public void onStopRecording() {
            LogUtil.d("Camera stop record");
        }

        @Override
        public void onError(final Exception e) {
        }
    };

    /**
     * Presses on the camera's own button mirror the screen: a single press acts like the take
     * button and a double press switches mode. Both are moved onto the UI thread because they
     * change views.
     */
    private final AbstractUVCCameraHandler.CameraButtonListener cameraButtonListener = new AbstractUVCCameraHandler.CameraButtonListener() {
        @Override
        public void onClickButton() {
            runOnUiThread(() -> takeCamera());
        }

        @Override
        public void onDoubleButton() {
            runOnUiThread(() -> changeCameraMode());
        }
    };

    /**
     * 接続・切断・キャンセルなどのコールバックリスナー
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            LogUtil.d("USB_DEVICE_ATTACHED:");
            setDefaultUsbDevice();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            LogUtil.d("USB_DEVICE_onConnect:");
            // Preview starts one second after open, giving the camera time to finish opening
            // before frames are requested.
            mCameraHandler.open(ctrlBlock);
            mCameraHandler.postDelayed(() -> startPreview(), 1000);
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            LogUtil.d("onDisconnect: ");
            // Clearing the flag lets setDefaultUsbDevice ask for permission again when the device
            // comes back.
            MainActivity.this.mHasRequest = false;
            if (mCameraHandler != null) {
                if (mCameraHandler.isRecording()) {
                    stopRecording();
                }
                // The release is queued with no delay and checks both fields again when it runs,
                // because onDestroy may already have released and cleared them.
                queueEvent(() -> {
                    if (mCameraHandler != null && usbMonitor != null) {
                        mCameraHandler.removeCallback(mCameraCallback);
                        mCameraHandler.release();
                    }
                }, 0);
            }
        }

        @Override
        public void onDettach(final UsbDevice device) {
            LogUtil.d("onDettach");
            // A physically removed device ends the activity; finish is posted through
            // SharedHandler instead of being called inside the callback.
            SharedHandler.getInstance().getHandler().post(MainActivity.this::finish);
        }

        @Override
        public void onCancel(final UsbDevice device) {
            finish();
        }
    };

    @Override
    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }

    @Override
    public void onDialogResult(boolean canceled) {
        LogUtil.d("onDialogResult:canceled=" + canceled);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d("onBackPressed()");
        // A running recording is stopped with its UI restored before the default back handling
        // finishes the activity.
        if (mCameraHandler.isRecording()) {
            stopRecording();
        }
        super.onBackPressed();
    }
}
