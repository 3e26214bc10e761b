package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaro.camerahd.util.PathConfig;
import com.teltaro.camerahd.util.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Camera screen (MainActivity), reached as the app does: StartActivity with privacy agreed and
 * CAMERA granted, the stand-in camera plugged and permitted, then the intent StartActivity starts.
 * Its controls, then the size rules they rest on. The screen is 320 px wide.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<StartActivity> start;
    private ActivityController<MainActivity> main;
    private UsbDevice camera;
    private Intent toCamera;

    @Before
    public void agreedAndGranted() {
        AppHarness.agreedAndGranted();
    }

    @After
    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        start.pause().stop().destroy();
    }

    /** Plugs the camera into a running StartActivity and keeps the intent it starts 300 ms later. */
    private void plug(int vendorId, int productId) {
        camera = AppHarness.camera(vendorId, productId, 239, 2);
        start = Robolectric.buildActivity(StartActivity.class).setup();
        AppHarness.plug(camera, false);
        AppHarness.answerPermission(camera, true);
        AppHarness.idleFor(300);
        toCamera = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toCamera.getComponent().getClassName());
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class, toCamera).setup();
    }

    /** Lets onAttach and onConnect run; the preview starts 1 s after; the bar hides on a frame. */
    private void awaitPreview() {
        AppHarness.idleFor(100);
        AppHarness.idleFor(1000);
        AppHarness.await(() -> view(R.id.load_progressbar).getVisibility() == View.GONE);
    }

    private void preview(int vendorId, int productId) {
        plug(vendorId, productId);
        open();
        awaitPreview();
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    /** A user's tap, which only a shown, enabled view takes. */
    private void tap(int id) {
        View view = view(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            assertEquals(shown, view(id).isShown());
        }
    }

    private static File[] files(String folder) {
        File[] files = new File(PathConfig.getRootPath(AppHarness.app()) + folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /** Taps the shutter, waits for the capture and returns the new photo. */
    private File takePhoto() {
        List<File> before = Arrays.asList(files(PathConfig.PHOTOS_PATH));
        tap(R.id.iv_camera_take);
        AppHarness.await(() -> view(R.id.iv_main_media).isEnabled());
        List<File> added = new ArrayList<>(Arrays.asList(files(PathConfig.PHOTOS_PATH)));
        added.removeAll(before);
        assertEquals(1, added.size());
        return added.get(0);
    }

    private static String jpegSize(File jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    private static File mediaFile(String folder, String name, long time) throws IOException {
        File file = new File(PathConfig.getRootPath(AppHarness.app()) + folder, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() && file.setLastModified(time));
        return file;
    }

    /** Video mode, then record; RECORD_AUDIO was granted before. */
    private void record() {
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.mode_change);
        tap(R.id.iv_camera_take);
        assertShown(false, R.id.iv_main_media);
    }

    private void answerAudio(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        if (granted) {
            shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private void rotate() {
        tap(R.id.iv_set_rotation);
        AppHarness.idleFor(1500);
    }

    @Test
    public void previewStartsWhenTheCameraConnects() {
        plug(1, 2);
        open();
        assertEquals(View.VISIBLE, view(R.id.load_progressbar).getVisibility());
        awaitPreview();
        assertTrue(((TextureView) view(R.id.camera_view)).isAvailable());
    }

    @Test
    public void photoLandsInThePhotosFolderOnce() throws IOException {
        preview(1, 2);
        tap(R.id.iv_camera_take);
        tap(R.id.iv_camera_take);
        AppHarness.await(() -> view(R.id.iv_main_media).isEnabled());
        File[] photos = files(PathConfig.PHOTOS_PATH);
        assertEquals(1, photos.length);
        // The stored index is the last custom size, 1920x1080, which is also the capture size.
        assertEquals("1920x1080", jpegSize(photos[0]));
        byte[] bytes = Files.readAllBytes(photos[0].toPath());
        assertEquals("ffd8", String.format("%02x%02x", bytes[0], bytes[1]));
        // Its picture is the media button's thumbnail.
        assertEquals(1920, ((BitmapDrawable) ((ImageView) view(R.id.iv_main_media)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void videoAsksForTheMicrophoneThenRecords() {
        preview(1, 2);
        tap(R.id.mode_change);
        assertEquals(R.drawable.ui_recording_start, icon(R.id.iv_camera_take));
        tap(R.id.iv_camera_take);
        answerAudio(false);
        assertEquals(main.get().getString(R.string.text_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(0, files(PathConfig.VIDEOS_PATH).length);

        tap(R.id.iv_camera_take);
        answerAudio(true);
        TextView timer = (TextView) view(R.id.tv_record_time);
        AppHarness.await(() -> "REC:00:00:01".contentEquals(timer.getText()));
        AppHarness.idleFor(1000);
        AppHarness.await(() -> "REC:00:00:02".contentEquals(timer.getText()));
        assertShown(false, R.id.iv_main_media, R.id.mode_change, R.id.iv_set_rotation, R.id.main_mode_switch);

        tap(R.id.iv_camera_take);
        File[] videos = files(PathConfig.VIDEOS_PATH);
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertShown(false, R.id.tv_record_time);
        assertShown(true, R.id.iv_main_media, R.id.mode_change, R.id.iv_set_rotation, R.id.main_mode_switch);
        assertTrue(view(R.id.iv_main_media).isEnabled());
    }

    @Test
    public void switchesAreStoredButTheCursorIsNot() {
        plug(1, 2);
        open();
        assertEquals(R.drawable.ui_sound_open, icon(R.id.sound_switch));
        tap(R.id.sound_switch);
        assertEquals(R.drawable.ui_sound_close, icon(R.id.sound_switch));
        tap(R.id.mode_change);
        assertEquals(R.drawable.ui_recorder_open, icon(R.id.recorder_switch));
        tap(R.id.recorder_switch);
        assertEquals(R.drawable.ui_recorder_close, icon(R.id.recorder_switch));
        tap(R.id.coordinate_switch);
        assertEquals(R.drawable.ui_coordinate_open, icon(R.id.coordinate_switch));
        assertShown(true, R.id.main_cursor);

        main.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ui_sound_close, icon(R.id.sound_switch));
        assertEquals(R.drawable.ui_recorder_close, icon(R.id.recorder_switch));
        assertShown(false, R.id.main_cursor);
        tap(R.id.coordinate_switch);
        tap(R.id.coordinate_switch);
        assertEquals(R.drawable.ui_coordinate_close, icon(R.id.coordinate_switch));
        assertShown(false, R.id.main_cursor);
    }

    @Test
    public void eachTapTurnsThePreviewAQuarterTurn() {
        preview(1, 2);
        View cameraView = view(R.id.camera_view);
        // The first layout turns it once: at 90 degrees the view is 320 / (9/16) wide, 320 high.
        assertEquals(90f, cameraView.getRotation(), 0);
        assertEquals("568x320", cameraView.getWidth() + "x" + cameraView.getHeight());
        tap(R.id.iv_set_rotation);
        AppHarness.idleFor(1400);
        assertFalse(view(R.id.iv_set_rotation).isEnabled());
        assertEquals(180f, cameraView.getRotation(), 0);
        // Full width again, 320 * 1080/1920 high.
        assertEquals("320x180", cameraView.getWidth() + "x" + cameraView.getHeight());
        AppHarness.idleFor(100);
        rotate();
        assertEquals(270f, cameraView.getRotation(), 0);
        assertEquals("568x320", cameraView.getWidth() + "x" + cameraView.getHeight());
    }

    @Test
    public void cameraASwitchesDualMainAndSide() {
        preview(AppHarness.VENDOR_A, AppHarness.PRODUCT_A);
        rotate();
        View cameraView = view(R.id.camera_view);
        assertEquals(120, cameraView.getHeight()); // 320 * 3/8
        assertEquals("2560x960", jpegSize(takePhoto()));

        int[] switches = {R.id.maincamera_switch, R.id.sidecamera_switch, R.id.dualcamera_switch};
        int[] indexes = {2, 1, 0};
        // 9/16 for main and side, though side's own size is 1280x712; 3/8 for dual.
        int[] heights = {180, 180, 120};
        for (int i = 0; i < 3; i++) {
            tap(switches[i]);
            assertEquals(indexes[i], SharedPreferencesUtils.getSupportResolution(main.get()));
            assertFalse(view(R.id.dualcamera_switch).isEnabled());
            AppHarness.idleFor(1000);
            assertEquals(heights[i], cameraView.getHeight());
            for (int id : switches) {
                assertTrue(view(id).isEnabled());
            }
        }
        assertEquals(R.drawable.ui_dualcamera_open, icon(R.id.dualcamera_switch));
        assertEquals(R.drawable.ui_maincamera_close, icon(R.id.maincamera_switch));
        assertEquals("2560x960", jpegSize(takePhoto()));
        tap(R.id.maincamera_switch);
        AppHarness.idleFor(1000);
        assertEquals("1920x1080", jpegSize(takePhoto()));
    }

    @Test
    public void mediaButtonOpensTheLastCaptureAndThePreviewComesBack() throws IOException {
        preview(1, 2);
        tap(R.id.iv_main_media);
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        File photo = mediaFile(PathConfig.PHOTOS_PATH, "old.jpg", 1_000_000);
        File video = mediaFile(PathConfig.VIDEOS_PATH, "new.mp4", 2_000_000);
        tap(R.id.iv_main_media);
        assertEquals(video.getPath(), shadowOf(main.get()).getNextStartedActivity().getStringExtra("filePath"));
        assertTrue(photo.setLastModified(3_000_000));
        tap(R.id.iv_main_media);
        assertEquals(photo.getPath(), shadowOf(main.get()).getNextStartedActivity().getStringExtra("filePath"));

        File capture = takePhoto();
        assertTrue(video.setLastModified(System.currentTimeMillis() + 60_000));
        tap(R.id.iv_main_media);
        Intent toPager = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), toPager.getComponent().getClassName());
        assertEquals(capture.getPath(), toPager.getStringExtra("filePath"));

        // To the pager and back: the camera is closed on stop and opened again on start.
        main.pause();
        ActivityController<ImagePagerActivity> pager = Robolectric.buildActivity(ImagePagerActivity.class, toPager).setup();
        main.stop();
        AppHarness.await(() -> "2/3".contentEquals(((TextView) pager.get().findViewById(R.id.txt_imagecount)).getText()));
        // onDisconnect (on close) queued the release of the handler on the activity's worker thread,
        // which reads the field when it runs; a user comes back long after, so wait until it idles.
        AppHarness.await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                t -> t.getName().equals("MainActivity-worker") && t.getState() == Thread.State.WAITING));
        pager.pause();
        main.restart().resume(); // restart() runs onRestart and onStart
        pager.stop().destroy();
        assertEquals(View.VISIBLE, view(R.id.load_progressbar).getVisibility());
        awaitPreview();
    }

    @Test
    public void cameraButtonTakesAndSwitchesTheMode() {
        preview(1, 2);
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHarness.pressButton(1);
        AppHarness.await(() -> files(PathConfig.PHOTOS_PATH).length == 1 && view(R.id.iv_main_media).isEnabled());
        AppHarness.pressButton(2);
        assertEquals(R.drawable.ui_recording_start, icon(R.id.iv_camera_take));
        AppHarness.pressButton(1);
        assertShown(false, R.id.iv_main_media);
        AppHarness.pressButton(1);
        assertShown(true, R.id.iv_main_media);
        assertEquals(1, files(PathConfig.VIDEOS_PATH).length);
        AppHarness.pressButton(2);
        assertEquals(R.drawable.ui_takephoto, icon(R.id.iv_camera_take));
    }

    @Test
    public void backOrUnplugStopsTheRecordingAndCloses() {
        preview(1, 2);
        record();
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
        assertShown(true, R.id.iv_main_media);
        assertShown(false, R.id.tv_record_time);
        assertEquals(1, files(PathConfig.VIDEOS_PATH).length);
        main.pause().stop().destroy();

        open();
        awaitPreview();
        record();
        AppHarness.unplug(camera);
        assertTrue(main.get().isFinishing());
        assertShown(true, R.id.iv_main_media);
        assertEquals(2, files(PathConfig.VIDEOS_PATH).length);
        main.pause().stop().destroy();

        // No camera now: the screen closes in onStart (Android resumes no activity finished there).
        main = Robolectric.buildActivity(MainActivity.class, toCamera).create().start();
        assertTrue(main.get().isFinishing());
        main.stop().destroy();
        main = null;
    }

    /**
     * A stored index past both size lists: the ratio falls back to 1/2, and with no capture size
     * set, the photo is at the preview size, the last of StartActivity.mPreviewSizes.
     */
    @Test
    public void indexPastTheSizesFallsBackToHalfAndTheLastPreviewSize() {
        plug(1, 2);
        SharedPreferencesUtils.setSupportResolution(AppHarness.app(), 9);
        open();
        awaitPreview();
        rotate();
        assertEquals("320x160", view(R.id.camera_view).getWidth() + "x" + view(R.id.camera_view).getHeight());
        assertEquals("1280x720", jpegSize(takePhoto()));
    }
}
