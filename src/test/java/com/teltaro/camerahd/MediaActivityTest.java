/*
 * Drives the media screen under Robolectric on files that AppHarness.capture places where the app
 * stores them. open() builds the activity and waits for the first background scan to set the list
 * adapter. Small helpers then read rows, tap them or press buttons, idling the main looper so
 * posted work lands before each assertion. The tests cover listing per tab, rescans on return and
 * what a tap opens. They also cover long-press deletion, edit-mode select, share, delete and save,
 * and the storage permission path. The last two check edit and back before the first scan ends,
 * and the report form button.
 */
package com.teltaro.camerahd;

import static com.teltaro.camerahd.AppHarness.capture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** The media library on photos, videos and PDFs named and placed as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    /**
     * Set by open(), or directly in the early-back test, and read by most helpers, so those
     * helpers cannot run before a screen is opened.
     */
    private ActivityController<MediaActivity> controller;
    private MediaActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppHarness.clearFileProviderRoots();
    }

    /**
     * A null intent launches the screen with no extras. Waiting for the adapter matters because
     * the scan is asynchronous, and rows read earlier would be missing.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MediaActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.media_list_listview);
        AppHarness.await(() -> list.getAdapter() != null);
    }

    /**
     * The brief idle lets the ListView lay out its children first. getChildAt counts on-screen
     * children, so i works as a list position only while every row fits.
     */
    private View row(int i) {
        AppHarness.idleFor(20);
        return list.getChildAt(i);
    }

    private String text(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(i, R.id.list_name));
        }
        return names;
    }

    private Drawable thumb(int i) {
        return ((ImageView) row(i).findViewById(R.id.list_image)).getDrawable();
    }

    private int thumbWidth(int i) {
        // Yields 0 while the row still shows a non-bitmap placeholder, so AppHarness.await can
        // poll until the decoded thumbnail arrives.
        return thumb(i) instanceof BitmapDrawable ? ((BitmapDrawable) thumb(i)).getBitmap().getWidth() : 0;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the indicator the adapter drew on the row, so it checks what the user sees rather than
     * the adapter's internal selection.
     */
    private boolean selected(int i) {
        return row(i).findViewById(R.id.selectionIndicator_list).getVisibility() == View.VISIBLE;
    }

    /** A tab or a menu button. */
    private void tab(int id) {
        activity.findViewById(id).performClick();
        AppHarness.idle();
    }

    private void tap(int i) {
        // Position and id are both i, so the click reaches the list's item listener as a tap on
        // that row.
        list.performItemClick(row(i), i, i);
    }

    private void edit() {
        // The edit button is the bar's last child, while child 0 is the back button used in the
        // early-back test.
        ViewGroup bar = (ViewGroup) activity.getSupportActionBar().getCustomView();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
    }

    /**
     * The latest dialog shown anywhere is returned, which is why callers check its message before
     * pressing a button.
     */
    private AlertDialog longPress(int i) {
        row(i).performLongClick(); // no listener of its own: the list's long-press listener runs
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static Intent chosen(Activity from) {
        // Sharing starts a chooser, so the send intent the app built is unwrapped from the
        // chooser's EXTRA_INTENT.
        return shadowOf(from).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void listsEachFolderInItsTabAndRescansOnReturn() throws Exception {
        AppHarness.agreedAndGranted();
        File older = capture(".jpg", 30), newer = capture(".jpg", 50), video = capture(".mp4", 0), pdf = capture(".pdf", 0);
        // The screen is reached through the start screen's media button, so the test uses the
        // launch intent that screen really builds.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        start.get().findViewById(R.id.iv_media).performClick();
        open(shadowOf(start.get()).getNextStartedActivity());

        // The list is newest first: newer was captured second, so it heads the list.
        assertEquals(List.of(newer.getName(), older.getName()), names());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(older.lastModified())),
                text(1, R.id.list_data));
        assertEquals(older.length() + " B", text(1, R.id.list_size));
        // Thumbnails load off the main thread, hence the polling. The expected widths 50 and 30
        // match the numbers given to capture, which ties each thumbnail to its own row.
        AppHarness.await(() -> thumbWidth(0) == 50 && thumbWidth(1) == 30);

        tab(R.id.cv_video_mode);
        assertEquals(List.of(video.getName()), names());
        assertEquals(R.drawable.i_camera_picture_load, shadowOf(thumb(0)).getCreatedFromResId()); // empty .mp4: no frame
        tab(R.id.cv_doc_mode);
        assertEquals(List.of(pdf.getName()), names());
        assertEquals(R.drawable.i_camera_pdf, shadowOf(thumb(0)).getCreatedFromResId());

        // One PDF is added and the other deleted while the screen is away. The pause-to-resume
        // cycle must then trigger a fresh scan that shows only the new file.
        File added = capture(".pdf", 0);
        pdf.delete();
        controller.pause().stop().restart().start().resume();
        AppHarness.await(() -> names().equals(List.of(added.getName())));
    }

    @Test
    public void tapOpensPhotoInPagerVideoInPlayerPdfInViewer() throws Exception {
        File older = capture(".jpg", 30), newer = capture(".jpg", 50), video = capture(".mp4", 0), pdf = capture(".pdf", 0);
        open(null);
        // Position 1 is the older photo in the newest-first list, so the pager opens on it. The
        // counter reads 2/2, and sharing from the pager sends that file.
        tap(1);
        Intent toPager = shadowOf(activity).getNextStartedActivity();
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, toPager).setup().get();
        TextView counter = pager.findViewById(R.id.txt_imagecount);
        AppHarness.await(() -> "2/2".equals(counter.getText().toString()));
        pager.findViewById(R.id.iv_Actionbar_Bottom_Share).performClick();
        Uri shown = chosen(pager).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(older.getName(), shown.getLastPathSegment());

        tab(R.id.cv_video_mode);
        tap(0);
        Intent toPlayer = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        assertEquals(video.getPath(), toPlayer.getStringExtra("video"));

        tab(R.id.cv_doc_mode);
        tap(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The flags must equal the read grant alone, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // The PDF is handed out as a content URI under the documents folder rather than as a raw
        // file path.
        assertEquals("content://com.teltaro.camerahd.fileprovider/media/i-CameraHDDocuments/" + pdf.getName(), view.getData().toString());

        shadowOf(AppHarness.app()).checkActivities(true); // no PDF viewer installed
        // With activity checks on, the view intent no longer resolves, so nothing is started and a
        // toast is shown instead.
        tap(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.text_no_documentation_checker), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressAsksThenDeletesOnYesOnly() throws Exception {
        File photo = capture(".jpg", 30), video = capture(".mp4", 0), pdf = capture(".pdf", 0);
        open(null);
        int[] tabs = {R.id.cv_photo_mode, R.id.cv_video_mode, R.id.cv_doc_mode};
        int[] questions = {R.string.text_is_del_photo, R.string.text_is_del_video, R.string.text_is_del_doc};
        File[] files = {photo, video, pdf};
        // On each tab the No button runs before Yes. The file must survive No with one row left,
        // then Yes removes it from disk and list together.
        for (int i = 0; i < 3; i++) {
            tab(tabs[i]);
            for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                AlertDialog ask = longPress(0);
                assertEquals(activity.getString(questions[i]), shadowOf(ask).getMessage());
                ask.getButton(button).performClick();
                AppHarness.idle();
                boolean kept = button == DialogInterface.BUTTON_NEGATIVE;
                assertEquals(kept, files[i].exists());
                assertEquals(kept ? 1 : 0, list.getAdapter().getCount());
            }
        }
    }

    @Test
    public void editModeSelectsSharesDeletesAndSaves() throws Exception {
        File a = capture(".jpg", 30), b = capture(".jpg", 40), c = capture(".jpg", 50), video = capture(".mp4", 0);
        open(null);
        edit();
        assertTrue(shown(R.id.edit_menu) && shown(R.id.photos_to_pdf) && shown(R.id.file_save));
        // In edit mode a tap toggles the row's selection instead of opening the pager.
        tap(0);
        tap(2);
        assertTrue(selected(0) && !selected(1) && selected(2));
        tab(R.id.photo_share);
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Quick select toggles: the first press selects all three rows, and the second clears
        // them.
        tab(R.id.select_quick);
        assertTrue(selected(0) && selected(1) && selected(2));
        tab(R.id.select_quick);
        assertFalse(selected(0) || selected(1) || selected(2));
        tap(0);
        tap(2);
        // Deleting a and c removes them from disk and from the list, keeps b, and closes edit
        // mode.
        tab(R.id.file_del);
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
        assertEquals(List.of(b.getName()), names());
        assertFalse(shown(R.id.edit_menu));

        tab(R.id.cv_video_mode);
        edit();
        // The PDF button belongs to the photos tab only.
        assertFalse(shown(R.id.photos_to_pdf));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The bytes the save writes for the inserted video row at id 1 are collected into saved,
        // so they can be compared with the source file.
        resolver.registerOutputStream(Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        tab(R.id.select_quick);
        // Holding the pool while clicking save lets the test see whether anything was copied on
        // the click itself before the pool is released.
        CountDownLatch pool = AppHarness.holdPool();
        activity.findViewById(R.id.file_save).performClick();
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int copiedOnClick = saved.size();
        pool.countDown();
        assertTrue(progress.isShowing());
        assertEquals(0, copiedOnClick); // the copy runs on the pool, not on the screen's thread
        awaitClosed(progress);
        // The first insert's relative path places the saved video in the app's Videos folder under
        // DCIM.
        assertEquals("DCIM/i-CameraHD/Videos",
                resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(Files.readAllBytes(video.toPath()), saved.toByteArray());

        tab(R.id.cv_doc_mode);
        edit();
        // The documents tab offers neither conversion nor saving.
        assertFalse(shown(R.id.photos_to_pdf) || shown(R.id.file_save));
    }

    /**
     * Each poll idles the looper so the dismiss posted when the background save finishes can run.
     */
    private static void awaitClosed(AlertDialog progress) {
        AppHarness.await(() -> {
            AppHarness.idleFor(300);
            return !progress.isShowing();
        });
    }

    /** On Android 6 to 9 the selection waits for the storage permission, asked once. */
    @Test
    public void savingAsksForStorageOnceAndSavesAllOnTheGrant() throws Exception {
        capture(".jpg", 30);
        capture(".jpg", 40);
        open(null);
        edit();
        tab(R.id.select_quick);
        // SDK_INT is a static field shared by the whole test run, so the finally block restores it
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            activity.findViewById(R.id.file_save).performClick();
            AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            AppHarness.await(() -> shadowOf(activity).getLastRequestedPermission() != null);
            AppHarness.answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Granting leads straight to saving, with no settings screen opened for a result.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            awaitClosed(progress);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-CameraHD/Images");
            // Both selected photos are written by the single grant into the public DCIM Images
            // folder.
            assertEquals(2, dir.list().length);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void editAndBackBeforeTheFirstScanEnds() {
        // Holding the pool keeps the first scan from finishing, so the adapter is still unset.
        // Edit must not open in that state, yet the back button must still finish the screen.
        CountDownLatch pool = AppHarness.holdPool();
        try {
            controller = Robolectric.buildActivity(MediaActivity.class).setup();
            activity = controller.get();
            edit();
            assertFalse(shown(R.id.edit_menu));
            ((ViewGroup) activity.getSupportActionBar().getCustomView()).getChildAt(0).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            pool.countDown();
        }
    }

    @Test
    public void createPdfButtonOpensReportForm() {
        open(null);
        ((ViewGroup) activity.getSupportActionBar().getCustomView()).findViewById(R.id.to_create_pdf).performClick();
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
