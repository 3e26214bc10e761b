package com.teltaro.camerahd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app here, under Robolectric, as a user would on a first run: the start screen, the
 * privacy screen (agree), the camera permission (explained, then granted), the stand-in camera
 * plugged and permitted, then the camera screen. Saves a PNG of each screen under target/screens
 * and prints their names. Run with: mvn -q test -Dtest=Launcher (left out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowActivity startShadow = shadowOf(start.get());
        System.out.println("screen: " + AppHarness.screenshot(start.get(), "1-start"));

        ShadowActivity.IntentForResult privacyRequest = startShadow.getNextStartedActivityForResult();
        ActivityController<PrivacyActivity> privacy =
                Robolectric.buildActivity(PrivacyActivity.class, privacyRequest.intent).setup();
        System.out.println("screen: " + AppHarness.screenshot(privacy.get(), "2-privacy"));
        privacy.get().findViewById(R.id.btn_agree).performClick();
        startShadow.receiveResult(privacyRequest.intent, shadowOf(privacy.get()).getResultCode(), null);
        privacy.pause().stop().destroy();

        // The explanation dialog, then the system's request, answered "allow".
        android.app.AlertDialog explain = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        AppHarness.answerPermission(start.get(), Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        UsbDevice camera = AppHarness.uvcCamera();
        AppHarness.plug(camera, false);
        System.out.println("screen: " + AppHarness.screenshot(start.get(), "3-connected"));
        AppHarness.answerPermission(camera, true);
        AppHarness.idleFor(300);

        Intent toCamera = startShadow.getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toCamera).setup();
        AppHarness.idleFor(1500);
        AppHarness.await(() -> main.get().findViewById(R.id.load_progressbar).getVisibility() != android.view.View.VISIBLE);
        System.out.println("screen: " + AppHarness.screenshot(main.get(), "4-camera"));
        main.pause().stop().destroy();
        start.pause().stop().destroy();
    }
}
