package com.teltaro.camerahd;

import static com.teltaro.camerahd.AppHarness.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The photo pager, opened from the media list's position or from a file path. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    private ActivityController<ImagePagerActivity> controller;
    private ImagePagerActivity pager;

    @Before
    public void setUp() throws Exception {
        AppHarness.clearFileProviderRoots();
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup();
        pager = controller.get();
        AppHarness.await(() -> pager.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
    }

    private String counter() {
        return ((TextView) pager.findViewById(R.id.txt_imagecount)).getText().toString();
    }

    private void touch(int action, float x, long downTime) {
        pager.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 120, 0));
        AppHarness.idleFor(10);
    }

    private Uri share() {
        pager.findViewById(R.id.iv_Actionbar_Bottom_Share).performClick();
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** A tap on the shown page, above a video's play button, once the pictures are in. */
    private void tapPage() {
        ViewPager pages = pager.findViewById(R.id.viewpager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = pages.getChildAt(i).findViewById(R.id.image);
            AppHarness.await(() -> page.getDrawable() != null);
        }
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 160, t);
        touch(MotionEvent.ACTION_UP, 160, t);
        AppHarness.idleFor(400); // the double-tap timeout
    }

    @Test
    public void fromPositionSwipesSharesAndDeletesPhotos() throws Exception {
        File oldest = capture(".jpg", 30), middle = capture(".jpg", 40), newest = capture(".jpg", 50);
        capture(".mp4", 0);
        open(new Intent(AppHarness.app(), ImagePagerActivity.class).putExtra("position", 1));
        assertEquals("2/3", counter()); // photos only

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 280, t);
        for (int x = 230; x > 0; x -= 50) {
            touch(MotionEvent.ACTION_MOVE, x, t);
        }
        touch(MotionEvent.ACTION_UP, 30, t);
        assertEquals("3/3", counter());
        assertEquals(oldest.getName(), share().getLastPathSegment());

        pager.findViewById(R.id.iv_Actionbar_Bottom_Delete).performClick();
        AppHarness.idle();
        assertFalse(oldest.exists());
        assertTrue(middle.exists() && newest.exists());
        assertEquals("2/2", counter());
    }

    @Test
    public void fromFilePathPlaysVideoAndBarHidesAfterTap() throws Exception {
        File photo = capture(".jpg", 30), video = capture(".mp4", 0), newest = capture(".jpg", 50);
        photo.setLastModified(1_000_000);
        video.setLastModified(2_000_000);
        newest.setLastModified(3_000_000);
        open(new Intent(AppHarness.app(), ImagePagerActivity.class).putExtra("filePath", video.getPath()));
        assertEquals("2/3", counter());
        ViewPager pages = pager.findViewById(R.id.viewpager);
        View play = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            View button = pages.getChildAt(i).findViewById(R.id.video_play);
            play = button.getVisibility() == View.VISIBLE ? button : play;
        }
        play.performClick();
        Intent toPlayer = shadowOf(pager).getNextStartedActivity();
        assertEquals(video.getPath(), toPlayer.getStringExtra("video"));

        // The player runs and is closed with its back button; the pager comes back.
        controller.pause();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, toPlayer).setup();
        controller.stop();
        player.get().findViewById(R.id.player_back).performClick();
        player.pause();
        controller.restart().start().resume();
        player.stop().destroy();

        View bar = pager.findViewById(R.id.layout_Actionbar_Bottom);
        tapPage();
        assertEquals(View.VISIBLE, bar.getVisibility());
        AppHarness.await(() -> bar.getVisibility() == View.INVISIBLE); // 2.5 s later
        tapPage();
        assertEquals(View.VISIBLE, bar.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void withNothingListedDeleteAndShareClose() {
        open(null);
        pager.findViewById(R.id.iv_Actionbar_Bottom_Share).performClick();
        assertTrue(pager.isFinishing());
        assertNull(shadowOf(pager).getNextStartedActivity());
        open(null);
        pager.findViewById(R.id.iv_Actionbar_Bottom_Delete).performClick();
        assertTrue(pager.isFinishing());
    }
}
