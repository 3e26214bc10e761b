/*
 * Runs the start screen, which waits for a USB camera, animates its connection state and launches
 * the camera, media, settings and intro-PDF screens. A USBMonitor listener drives the flow:
 * onAttach checks the first filtered device and asks for access, and onConnect reads the camera's
 * supported-size string. The parsed sizes go into static lists that SetActivity reads, and the
 * camera screen then opens if privacy has been accepted. Progress is shared through static
 * CameraStatus flags, which onDettach resets along with the size lists. On first run a privacy
 * activity must be accepted, and the OS camera permission is requested separately from USB access.
 */
package com.teltaro.camerahd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltaro.camerahd.util.CameraStatus;
import com.teltaro.camerahd.util.FormatParser;
import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.PdfPathManager;
import com.teltaro.camerahd.util.SharedHandler;
import com.teltaro.camerahd.util.SharedPreferencesUtils;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StartActivity extends IBaseActivity implements View.OnClickListener {

    /**
     * Sizes offered as resolutions. It is static so the settings screen can read it, and it is
     * cleared in place when the device detaches.
     */
    public static ArrayList<FormatParser.PreviewSize> mCustomPreviewSizes;
    /**
     * Full parsed size list; for the fixed-size camera it is the same list object as
     * mCustomPreviewSizes.
     */
    public static ArrayList<FormatParser.PreviewSize> mPreviewSizes;
    private static final int REQUEST_CODE_ASK_TO_MEDIA = 3;
    private static final int REQUEST_CODE_ASK_TO_CAMERA = 4;
    private static final int REQUEST_PRIVACY = 8;
    /**
     * Request code for the camera permission asked from the explanation dialog; its result only
     * produces a toast on denial.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 0xffff;
    private static final String[] TO_CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    /**
     * Makes the permission check and monitor registration in onStart() happen once per activity
     * instance rather than on every return to this screen.
     */
    private boolean codeExecuted = false;
    private ImageView imageViewCamera;
    private ImageView imageViewAnim;
    private TextView cameraState;
    private USBMonitor usbMonitor;
    private Handler mHandler;
    private AnimationDrawable frameAnimation;
    private FormatParser mFormatParser;
    private PdfPathManager pdfPathManager;
    private UsbDevice device;

    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Acts only while the camera screen has not been started and privacy is accepted. It either
     * requests the camera permission, whose grant starts the camera in
     * handleToCameraPermissionResult(), or starts it directly. The started flag is set in both
     * branches, so a repeated onConnect does nothing until onDettach clears it.
     */
    private void startCameraWhileHasPermission() {
        if (!CameraStatus.startMainActivity) {
            boolean privacySwitch = SharedPreferencesUtils.getPrivacySwitch(StartActivity.this);
            if (privacySwitch) {
                if (!checkPermissions(TO_CAMERA_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(StartActivity.this, TO_CAMERA_PERMISSIONS, REQUEST_CODE_ASK_TO_CAMERA);
                } else {
                    startToCamera();
                }
                CameraStatus.startMainActivity = true;
            }
        }
    }

    /**
     * Creates the parser lazily and reuses it, then parses the JSON size string into both static
     * lists and saves a default resolution index.
     */
    private void getCameraResolution(String supportedSize) {
        if (mFormatParser == null) {
            try {
                mFormatParser = new FormatParser();
            } catch (NullPointerException e) {
                LogUtil.e(e.toString());
            }
        }

        if (mFormatParser != null) {
            mFormatParser.parseJsonFormat(supportedSize);
            mPreviewSizes = mFormatParser.getPreviewSizes();
            // Here mCustomPreviewSizes is the same list as mPreviewSizes, so overwriting its first
            // three entries with fixed sizes changes both lists, and index 0 is saved.
            if (CameraStatus.isSpecificCameraA) {
                //FixedJsonResolution
                mCustomPreviewSizes = mPreviewSizes;
                mCustomPreviewSizes.get(0).width = 1280;
                mCustomPreviewSizes.get(0).height = 480;
                mCustomPreviewSizes.get(1).width = 1280;
                mCustomPreviewSizes.get(1).height = 712;
                mCustomPreviewSizes.get(2).width = 1280;
                mCustomPreviewSizes.get(2).height = 720;
                SharedPreferencesUtils.setSupportResolution(StartActivity.this, 0);
            }else {
                mCustomPreviewSizes = mFormatParser.getCustomPreviewSizes();
                // Saves the last index as default; for example, 4 custom sizes save index 3, and
                // an empty list saves -1.
                SharedPreferencesUtils.setSupportResolution(StartActivity.this, mCustomPreviewSizes.size()-1);
            }
        } else {
            // Reached only when the parser constructor threw and the parser is still null.
            throw new ClassCastException("FormatParse must not be NULL");
        }
    }

    /**
     * Uses only the first filter from the device_filter resource and only the first device it
     * matches, storing that device for the later permission request in onClick(). An empty list
     * returns false.
     */
    private boolean checkUsbDevice() {
        List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        List<UsbDevice> deviceList = usbMonitor.getDeviceList(deviceFilters.get(0));

        boolean isUvcCamera = false;
        if (!deviceList.isEmpty()) {
            device = deviceList.get(0);
            int deviceClass = device.getDeviceClass();
            int subClass = device.getDeviceSubclass();
            // Class 239 (miscellaneous) and subclass 2 must both match; any other device is not
            // treated as a camera.
            isUvcCamera = deviceClass == UsbConstants.USB_CLASS_MISC && subClass == 2;
        }
        return isUvcCamera;
    }

    /**
     * Matches one fixed vendor/product pair; the result becomes CameraStatus.isSpecificCameraA.
     */
    private boolean checkIsDeviceA(UsbDevice device) {
        return device.getVendorId() == 7119 && device.getProductId() == 2837;
    }

    /**
     * Matches another fixed vendor/product pair; the result becomes
     * CameraStatus.isSpecificCameraB.
     */
    private boolean checkIsDeviceB(UsbDevice device) {
        return device.getVendorId() == 25712 && device.getProductId() == 24680;
    }

    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            LogUtil.d("onAttach");
            // The class check looks at the monitor's filtered list, while the camera-model flags
            // below use the attached device passed in.
            if (checkUsbDevice()) {
                CameraStatus.isConnect = true;
                frameAnimation.stop();
                // View changes are posted to the shared handler instead of being made directly
                // inside the USB callback.
                mHandler.post(() -> {
                    imageViewAnim.setBackground(null);
                    imageViewAnim.setImageResource(R.drawable.lianjie0);
                    imageViewAnim.setVisibility(View.GONE);
                    startCameraAnim();
                });
                CameraStatus.isSpecificCameraA = checkIsDeviceA(device);
                CameraStatus.isSpecificCameraB = checkIsDeviceB(device);
                usbMonitor.requestPermission(device);
            }
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock usbCtrlBlock, boolean createNew) {
            LogUtil.d("onConnect");
            // A temporary UVCCamera is opened only to read the supported-size string and is closed
            // once the sizes are parsed.
            UVCCamera uvcCamera = new UVCCamera();
            String supportSize = uvcCamera.getCameraSupportSize(usbCtrlBlock);
            // Set before parsing so that the settings screen's row logic sees the permission as
            // soon as the sizes exist.
            CameraStatus.hasCameraPermission = true;
            getCameraResolution(supportSize);
            uvcCamera.close();
            startCameraWhileHasPermission();
        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            LogUtil.d("onDisconnect");
        }

        @Override
        public void onDettach(UsbDevice device) {
            // Resets all three connection flags and clears the size lists in place, so holders of
            // the same list objects see them empty. It then restarts the disconnect animation and
            // camera icon.
            LogUtil.d("onDetach");
            CameraStatus.isConnect = false;
            CameraStatus.hasCameraPermission = false;
            CameraStatus.startMainActivity = false;
            if (mCustomPreviewSizes != null) {
                mCustomPreviewSizes.clear();
            }
            if (mPreviewSizes != null) {
                mPreviewSizes.clear();
            }
            mHandler.post(() -> {
                imageViewAnim.setImageDrawable(null);
                startAnim();
                imageViewCamera.setImageResource(R.drawable.xiangji0);
            });
        }

        @Override
        public void onCancel(UsbDevice device) {
            // Only the permission flag is cleared; the connected flag stays set, so a camera-icon
            // tap asks for access again.
            LogUtil.d("onCancel");
            CameraStatus.hasCameraPermission = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        //布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_start);
        pdfPathManager = new PdfPathManager(this);
        initHandler();
        initView();
        usbMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        boolean privacySwitch = SharedPreferencesUtils.getPrivacySwitch(StartActivity.this);
        if (!privacySwitch) {
            privacyShow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d("onStart():");
        // The first onStart() runs the permission check and registers the monitor, which begins
        // attach/connect callbacks.
        if (!codeExecuted) {
            checkCameraPermission();
            usbMonitor.register();
            codeExecuted = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("onResume():");
    }

    @Override
    protected void onDestroy() {
        // Waits 100 ms, then destroys the monitor and drops the reference so it is not used after
        // release.
        if (usbMonitor != null) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtil.e(e.toString());
            }
            usbMonitor.destroy();
            LogUtil.d("onDestroy: mUSBMonitor is released");
            usbMonitor = null;
        }

        // The handler comes from a shared singleton, and passing null removes every pending
        // callback and message on it, including the delayed camera launch and the dialog
        // auto-close.
        mHandler.removeCallbacksAndMessages(null);
        frameAnimation.setCallback(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRIVACY) {
            if (resultCode == RESULT_OK) {
                SharedPreferencesUtils.setPrivacySwitch(StartActivity.this, true);
            }else if(resultCode == RESULT_CANCELED){
                SharedPreferencesUtils.setPrivacySwitch(StartActivity.this, false);
                finish();
            }
        }
    }

    private void startIntent(Class<?> clazz) {
        startActivity(new Intent(StartActivity.this, clazz));
    }

    private void initHandler() {
        mHandler = SharedHandler.getInstance().getHandler();
    }

    /**
     * Hooks the four icons to onClick() and starts the disconnected animation.
     */
    private void initView() {
        imageViewCamera = findViewById(R.id.iv_camera);
        ImageView imageViewSetting = findViewById(R.id.iv_setting);
        ImageView imageViewMedia = findViewById(R.id.iv_media);
        ImageView imageViewApp = findViewById(R.id.iv_app);
        imageViewAnim = findViewById(R.id.iv_anim);
        cameraState = findViewById(R.id.tv_camera_state);
        imageViewCamera.setOnClickListener(this);
        imageViewSetting.setOnClickListener(this);
        imageViewMedia.setOnClickListener(this);
        imageViewApp.setOnClickListener(this);

        startAnim();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_camera) {
            if (CameraStatus.isConnect) {
                if (CameraStatus.hasCameraPermission) {
                    startToCamera();
                } else {
                    checkCameraPermission();
                    usbMonitor.requestPermission(device);
                }
            } else {
                showDeviceNotConnectedDialog();
            }
        } else if (v.getId() == R.id.iv_setting) {
            startIntent(SetActivity.class);
        } else if (v.getId() == R.id.iv_media) {
            startToMedia();
        } else if (v.getId() == R.id.iv_app) {
            Locale currentLocale = getResources().getConfiguration().locale;
            String appIntroPdfPath = pdfPathManager.getPdfPath("introduce", currentLocale);
            // 检查文件是否存在
            if (appIntroPdfPath != null) {
                Intent intent = new Intent(StartActivity.this, PdfViewerActivity.class);
                intent.putExtra("pdfPath", appIntroPdfPath);
                startActivity(intent);
            } else {
                String defaultPdfPath = pdfPathManager.getPdfPath("introduce", new Locale("en"));
                Intent intent = new Intent(StartActivity.this, PdfViewerActivity.class);
                intent.putExtra("pdfPath", defaultPdfPath);
                startActivity(intent);
            }
        }
    }

    /**
     * The consent result comes back through onActivityResult() with REQUEST_PRIVACY.
     */
    private void privacyShow() {
        Intent intent = new Intent(StartActivity.this, PrivacyActivity.class);
        intent.putExtra("isChinese",isChinese());
        startActivityForResult(intent, REQUEST_PRIVACY);
    }

    /**
     * Closes by itself after 3 seconds; the isShowing() check makes the delayed close harmless if
     * the user already dismissed it.
     */
    private void showDeviceNotConnectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_alert));
        builder.setMessage(getString(R.string.text_no_usbcamera));
        builder.setPositiveButton(getString(R.string.text_yes), (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();
        dialog.show();

        // 3秒后自动关闭弹窗
        mHandler.postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }, 3 * 1000); // 3秒后自动关闭
    }

    /**
     * Each call installs a new frame animation and replaces frameAnimation, which onAttach stops
     * before showing the connected state.
     */
    private void startAnim() {
        imageViewAnim.setVisibility(View.VISIBLE);
        imageViewAnim.setBackgroundResource(R.drawable.usb_connect_frame_animation);
        cameraState.setText(R.string.text_usbcamera_disconnect);
        frameAnimation = (AnimationDrawable) imageViewAnim.getBackground();
        frameAnimation.start();
    }

    private void startCameraAnim() {
        cameraState.setText(R.string.text_usbcamera_connect);
        imageViewCamera.setImageResource(R.drawable.xiangji47);
    }

    /**
     * 权限检查
     */
    private void checkCameraPermission() {
        // Only a missing grant shows the explanation, and the system request is made after the
        // user taps its button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            explainCameraPermission();
        }
    }

    private void explainCameraPermission() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_permission_title));
        builder.setMessage(getString(R.string.text_permission_explain));
        builder.setPositiveButton(getText(R.string.text_sure), (dialog, which) -> requestCameraPermission());
        // Not cancelable, so the only way out of the dialog is its button, which triggers the
        // request.
        builder.setCancelable(false);
        builder.show();
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_PERMISSIONS);
    }


    /**
     * True only when every listed permission is granted; an empty array returns true.
     */
    private boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(StartActivity.this, getText(R.string.text_permission_reject), Toast.LENGTH_SHORT).show();
                }
            }
            return;

            case REQUEST_CODE_ASK_TO_MEDIA:
                handleToMediaPermissionResult(grantResults);
                break;

            case REQUEST_CODE_ASK_TO_CAMERA:
                handleToCameraPermissionResult(grantResults);
                break;
        }
    }

    /**
     * Any denied entry shows a toast and stops; an empty result array passes the loop and opens
     * the media screen.
     */
    private void handleToMediaPermissionResult(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(StartActivity.this, "Read/Write Storage Permission Denied!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startToMedia();
    }

    /**
     * Any denied entry shows a toast and stops; otherwise the camera screen is launched.
     */
    private void handleToCameraPermissionResult(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(StartActivity.this, "Camera Permission Denied!",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        startToCamera();
    }

    private void startToMedia() {
        startIntent(MediaActivity.class);
    }

    /**
     * Launches the camera screen after 300 ms on the shared handler, so onDestroy() clearing that
     * handler cancels a pending launch.
     */
    private void startToCamera() {
        mHandler.postDelayed(() -> startIntent(MainActivity.class), 300);
    }
}
