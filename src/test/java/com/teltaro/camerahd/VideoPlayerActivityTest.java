/*
 * Runs the video player on an empty .mp4 file in the capture folder, while ShadowMediaPlayer
 * reports a length of 5000 ms and a size of 1920x1080. The tests drive playback, seeking, full
 * screen, hiding the controls, surface loss and orientation changes. Every test calls open()
 * first. It registers the media info and a create listener before the activity makes its player,
 * then calls surfaceCreated on the surface view's first callback itself. The controller is kept so
 * tests can pause, resume, change configuration and destroy the activity.
 */
package com.teltaro.camerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.serenegiant.encoder.MediaMuxerWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The player on a video of the app's videos folder, 5 s long as the device would read it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;
    private SurfaceHolder.Callback surface;

    /**
     * Returns the resource id the button's current drawable was created from.
     */
    private static int icon(VideoPlayerActivity player, int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The player on a 1920x1080 video, its surface created; a player call in a wrong state throws. */
    private void open() throws Exception {
        File video = MediaMuxerWrapper.getCaptureFile(AppHarness.app(), ".mp4");
        assertTrue(video.createNewFile()); // the stand-in recorder leaves an empty file
        // The media info gives a duration of 5000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // The listener runs for every player created, including any made later, so every
            // player throws on a call made in a wrong state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            // Sets the shadow's private fields, so the player reports a 1920x1080 video.
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
        controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(AppHarness.app(), VideoPlayerActivity.class).putExtra("video", video.getPath())).setup();
        player = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        // The first registered callback is the one that receives the surface events.
        surface = holder.getCallbacks().iterator().next();
        surface.surfaceCreated(holder);
        // Runs posted work, so the player is prepared and playing before the checks.
        AppHarness.idle();
    }

    @Test
    public void playsPausesSeeksGoesFullScreenHidesControlsAndCloses() throws Exception {
        open();
        TextView time = player.findViewById(R.id.time_current);
        SeekBar bar = player.findViewById(R.id.player_progress);
        // 5000 ms shows as "00:05". The pause icon shows that playback is running.
        assertEquals("00:05", ((TextView) player.findViewById(R.id.time_total)).getText().toString());
        assertEquals(R.drawable.icon_player_pause, icon(player, R.id.play_pause));

        // After 2000 ms of playback, the label reads "00:02" and the progress, counted in
        // milliseconds, is 2000.
        AppHarness.idleFor(2000);
        AppHarness.await(() -> "00:02".equals(time.getText().toString()));
        assertEquals(2000, bar.getProgress());
        player.findViewById(R.id.play_pause).performClick();
        assertEquals(R.drawable.icon_player_start, icon(player, R.id.play_pause));
        player.findViewById(R.id.play_pause).performClick();
        assertEquals(R.drawable.icon_player_pause, icon(player, R.id.play_pause));

        // x lies 80% of the way across the track inside the padding, so the seek target is 0.8 ×
        // 5000 = 4000 ms, checked within 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AppHarness.idle();
        assertEquals(4000, bar.getProgress(), 100);
        // The label follows the progress: 4000 ms shows as "00:04".
        assertEquals("00:0" + bar.getProgress() / 1000, time.getText().toString());

        player.findViewById(R.id.full_screen).performClick();
        // Full screen requests landscape and swaps the icon; a second click requests portrait
        // again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(R.drawable.icon_player_shrink, icon(player, R.id.full_screen));
        player.findViewById(R.id.full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

        // Clicking the player area hides the top bar, and a second click shows it again.
        player.findViewById(R.id.player_layout).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.toplayout).getVisibility());
        player.findViewById(R.id.player_layout).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.toplayout).getVisibility());

        player.findViewById(R.id.player_back).performClick();
        assertTrue(player.isFinishing());
        // After the activity is destroyed, the focus listener given up must be the same one that
        // requested audio focus.
        controller.pause().stop().destroy();
        ShadowAudioManager audio = shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE));
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void surfaceTheOldPlayerCannotTakeGetsANewPlayerThatStartsWhenPrepared() throws Exception {
        open();
        // The activity is paused while playing, then the surface is destroyed. The new holder's
        // first getSurface throws, and later calls return a real surface.
        controller.pause(); // while playing
        surface.surfaceDestroyed(null);
        surface.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            private boolean failed;

            @Override
            public Surface getSurface() {
                if (!failed) {
                    failed = true;
                    throw new IllegalArgumentException("surface is not valid");
                }
                return super.getSurface();
            }
        });
        // After resuming, playback must reach "00:01" within 1000 ms on the player that could take
        // the surface.
        controller.resume();
        AppHarness.idleFor(1000);
        TextView time = player.findViewById(R.id.time_current);
        AppHarness.await(() -> "00:01".equals(time.getText().toString()));
        controller.pause().stop().destroy();
    }

    @Test
    public void portraitFitUsesTheScreenAfterLandscape() throws Exception {
        open();
        View view = player.findViewById(R.id.surfaceView);
        // In portrait the view fits the 320-pixel width at 16:9: 320 × 1080 / 1920 = 180.
        assertEquals("320x180", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHarness.idleFor(100);
        // Landscape is checked on the laid-out size after idling: 470 × 1080 / 1920 = 264.375,
        // which becomes 264.
        assertEquals("470x264", view.getWidth() + "x" + view.getHeight());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait the layout returns to 320x180 instead of keeping the landscape size.
        assertEquals("320x180", view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        controller.pause().stop().destroy();
    }
}
