/*
 * Exercises the start screen: its idle layout, the privacy screen it requests for result, USB
 * camera plugging and permission, the CAMERA runtime permission, the buttons and raw permission
 * results. Each test begins from AppHarness.agreedAndGranted. The helpers build the activity, read
 * TextViews, take the next started intent and check its target, flatten
 * StartActivity.mCustomPreviewSizes, and play the privacy screen or the CAMERA dialog answer back
 * into the start screen. MainActivity is looked for only after the looper advances 300 ms, because
 * the tests expect it to open after a delay.
 */
package com.teltaro.camerahd;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.teltaro.camerahd.util.CameraStatus;
import com.teltaro.camerahd.util.FormatParser;
import com.teltaro.camerahd.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The start screen, its buttons and its permission results. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void freshApp() {
        AppHarness.agreedAndGranted();
    }

    private static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Checks the target class and removes the intent, so a later call sees only newer
        // launches.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String sizes() {
        StringBuilder out = new StringBuilder();
        // The static size list is flattened with spaces, for example "640x480 800x600".
        for (FormatParser.PreviewSize size : StartActivity.mCustomPreviewSizes) {
            out.append(size.width).append('x').append(size.height).append(' ');
        }
        return out.toString().trim();
    }

    /** The privacy screen the start screen asked for: checks its text, presses button, returns. */
    private static void answerPrivacy(StartActivity start, int button, String asset) throws Exception {
        // The privacy screen is built from the very intent the start screen sent, so it gets that
        // intent's extras.
        IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, request.intent).setup().get();
        try (InputStream in = privacy.getAssets().open(asset)) {
            // The content must be the whole asset file, which shows the screen picked the file for
            // the current locale.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), text(privacy, R.id.tv_content));
        }
        privacy.findViewById(button).performClick();
        assertTrue(privacy.isFinishing());
        // Hands the privacy screen's result code back to the start screen, as the system does when
        // a screen opened for result finishes.
        shadowOf(start).receiveResult(request.intent, shadowOf(privacy).getResultCode(), null);
    }

    /** The user's answer to the system's CAMERA permission dialog. */
    private static void answerCamera(StartActivity start, int result) {
        // The first permission in the last request must be CAMERA.
        assertEquals(CAMERA, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        AppHarness.answerPermission(start, CAMERA, result);
    }

    @Test
    public void startsWithItsLayout() {
        StartActivity start = start();
        assertEquals(start.getString(R.string.text_usbcamera_disconnect), text(start, R.id.tv_camera_state));
        // In the disconnected state the waiting animation is running.
        assertTrue(((AnimationDrawable) start.findViewById(R.id.iv_anim).getBackground()).isRunning());
    }

    @Test
    public void privacyDisagreeClosesAgreeStaysAndIsRemembered() throws Exception {
        // Privacy not yet agreed makes the start screen ask. Under a China locale it shows
        // privacy.txt; under the US locale it shows privacyen.txt.
        SharedPreferencesUtils.setPrivacySwitch(AppHarness.app(), false);
        Locale.setDefault(Locale.CHINA);
        StartActivity first = start();
        answerPrivacy(first, R.id.btn_disagree, "privacy.txt");
        // Disagreeing finishes the start screen and leaves the stored agreement false.
        assertTrue(first.isFinishing());
        assertFalse(SharedPreferencesUtils.getPrivacySwitch(first));

        Locale.setDefault(Locale.US);
        StartActivity second = start();
        answerPrivacy(second, R.id.btn_agree, "privacyen.txt");
        assertFalse(second.isFinishing());
        assertTrue(SharedPreferencesUtils.getPrivacySwitch(second));
        // Once agreement is stored, a new start screen asks for no privacy screen.
        assertNull(shadowOf(start()).getNextStartedActivityForResult());
    }

    @Test
    public void cameraPluggedPermittedOpensCameraScreenAndUnplugResets() {
        StartActivity start = start();
        AppHarness.plug(AppHarness.camera(1, 2, 8, 6), true); // a USB stick changes nothing
        // The device is not counted as a camera, so the connected flag stays false.
        assertFalse(CameraStatus.isConnect);
        assertEquals(start.getString(R.string.text_usbcamera_disconnect), text(start, R.id.tv_camera_state));

        UsbDevice cameraA = AppHarness.camera(AppHarness.VENDOR_A, AppHarness.PRODUCT_A, 239, 2);
        // Plugged without USB permission, the state text already says connected.
        AppHarness.plug(cameraA, false);
        assertEquals(start.getString(R.string.text_usbcamera_connect), text(start, R.id.tv_camera_state));
        AppHarness.answerPermission(cameraA, true); // heard only when it was asked
        assertTrue(CameraStatus.isSpecificCameraA && CameraStatus.hasCameraPermission);
        // Camera A gets its own three sizes, and the stored resolution index becomes 0.
        assertEquals("1280x480 1280x712 1280x720", sizes());
        assertEquals(0, SharedPreferencesUtils.getSupportResolution(start));
        AppHarness.idleFor(300);
        started(start, MainActivity.class);

        AppHarness.unplug(cameraA);
        assertEquals(start.getString(R.string.text_usbcamera_disconnect), text(start, R.id.tv_camera_state));
        assertTrue(((AnimationDrawable) start.findViewById(R.id.iv_anim).getBackground()).isRunning());
        // Unplugging clears the connected, permission and start flags and empties the size list.
        assertFalse(CameraStatus.isConnect || CameraStatus.hasCameraPermission || CameraStatus.startMainActivity);
        assertEquals("", sizes());

        AppHarness.plug(AppHarness.camera(AppHarness.VENDOR_B, AppHarness.PRODUCT_B, 239, 2), true);
        assertTrue(CameraStatus.isSpecificCameraB && !CameraStatus.isSpecificCameraA);
        assertEquals("640x480 800x600 1280x720 1920x1080", sizes());
        // Camera B gets four sizes, and index 3, which is 1920x1080, is stored.
        assertEquals(3, SharedPreferencesUtils.getSupportResolution(start));
        AppHarness.idleFor(300);
        started(start, MainActivity.class);
    }

    @Test
    public void cameraPermissionExplainedDeniedThenAskedOnConnect() {
        // With CAMERA denied at launch, the start screen first shows an explanation dialog.
        shadowOf(AppHarness.app()).denyPermissions(CAMERA);
        StartActivity start = start();
        AlertDialog explain = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(start.getString(R.string.text_permission_explain), shadowOf(explain).getMessage().toString());
        // The positive button leads to the system permission request once posted work runs.
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        answerCamera(start, PERMISSION_DENIED);
        // Refusing the permission shows the reject toast.
        assertEquals(start.getString(R.string.text_permission_reject), ShadowToast.getTextOfLatestToast());

        // Plugging a camera asks for CAMERA again. Granting it leads to MainActivity.
        AppHarness.plug(AppHarness.uvcCamera(), true);
        answerCamera(start, PERMISSION_GRANTED);
        AppHarness.idleFor(300);
        started(start, MainActivity.class);
    }

    @Test
    public void cameraButtonAlertsAsksAgainOrOpensCameraScreen() {
        StartActivity start = start();
        // With no camera, the button shows an alert that is still up at 2900 ms and gone at 3000
        // ms.
        start.findViewById(R.id.iv_camera).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(start.getString(R.string.text_no_usbcamera),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        AppHarness.idleFor(2900);
        assertTrue(alert.isShowing());
        AppHarness.idleFor(100);
        assertFalse(alert.isShowing());

        UsbDevice camera = AppHarness.uvcCamera();
        AppHarness.plug(camera, false);
        AppHarness.answerPermission(camera, false);
        // After USB permission was refused, the camera button asks for it again.
        start.findViewById(R.id.iv_camera).performClick(); // asks again
        AppHarness.answerPermission(camera, true);
        AppHarness.idleFor(300);
        started(start, MainActivity.class);
        // With permission already held, the button opens MainActivity directly after the delay.
        start.findViewById(R.id.iv_camera).performClick();
        AppHarness.idleFor(300);
        started(start, MainActivity.class);
    }

    @Test
    public void settingsMediaAndGuideButtons() {
        StartActivity start = start();
        start.findViewById(R.id.iv_setting).performClick();
        started(start, SetActivity.class);
        start.findViewById(R.id.iv_media).performClick();
        started(start, MediaActivity.class);
        start.findViewById(R.id.iv_app).performClick();
        // The guide button passes the English guide's file name.
        assertEquals("introduce_en.pdf", started(start, PdfViewerActivity.class).getStringExtra("pdfPath"));

        RuntimeEnvironment.setQualifiers("de"); // pdf_paths.json has no German guide
        StartActivity german = start();
        german.findViewById(R.id.iv_app).performClick();
        // With no German entry, the English guide is used.
        assertEquals("introduce_en.pdf", started(german, PdfViewerActivity.class).getStringExtra("pdfPath"));
    }

    @Test
    public void permissionResultsEmptyOrDeniedOnlyToast() {
        StartActivity start = start();
        String reject = start.getString(R.string.text_permission_reject);
        // Empty permission arrays count as a refusal and show the reject toast.
        start.onRequestPermissionsResult(0xffff, new String[0], new int[0]);
        assertEquals(reject, ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next check sees only the toast from the next call.
        ShadowToast.reset();
        start.onRequestPermissionsResult(0xffff, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals(reject, ShadowToast.getTextOfLatestToast());
        // Request code 4 with a denial shows its own literal message instead.
        start.onRequestPermissionsResult(4, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals("Camera Permission Denied!", ShadowToast.getTextOfLatestToast());
        AppHarness.idleFor(300);
        // None of these results starts MainActivity, even after the usual delay.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
