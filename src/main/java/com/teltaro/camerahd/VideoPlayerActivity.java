/*
 * Plays the video whose path arrives in the launching intent's "video" extra on a SurfaceView,
 * with play/pause, a seek bar, an orientation toggle and tap-to-hide controls. Creating the
 * surface calls playVideo, which builds a MediaPlayer, asks for audio focus and only then sets the
 * source and prepares it asynchronously; the prepared listener sizes the surface, sets the seek
 * bar maximum to the duration in milliseconds and starts playback. A pool thread posts
 * UPDATE_PROGRESS every 500 ms to the shared handler, and handleCustomMessage refreshes the seek
 * bar and time label while the player is playing. isPlayingInBackground records that playback was
 * running when the activity paused or the surface went away, so onResume or surfaceCreated can
 * start it again.
 */
package com.teltaro.camerahd;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.teltaro.camerahd.util.LogUtil;
import com.teltaro.camerahd.util.MyThreadPool;
import com.teltaro.camerahd.util.SharedHandler;
import com.serenegiant.common.BaseActivity;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Future;

public class VideoPlayerActivity extends BaseActivity {
    /**
     * Message code posted by the progress loop and matched in handleCustomMessage; other codes are
     * ignored.
     */
    private static final int UPDATE_PROGRESS = 1;
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 500; // 进度更新间隔时间（毫秒）
    /**
     * Volume applied to both channels when focus is lost but ducking is allowed; regaining focus
     * sets it back to 1.0.
     */
    private static final float VOLUME_DUCK = 0.1f;
    /**
     * Handle to the progress loop; stopProgressThread cancels it with interruption.
     */
    private Future<?> progressUpdateFuture;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private ImageView playPauseButton;
    private ImageView fullScreenButton;
    private ImageView backButton;
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private SeekBar seekBar;
    private LinearLayout mediaController;
    private RelativeLayout topLayout;
    /**
     * Held as float so the height/width division in adjustAspectRatio is not truncated; both stay
     * 0 until the player is prepared, and adjustAspectRatio does nothing while either is 0.
     */
    private float videoWidth;
    private float videoHeight;
    /**
     * Tracks the orientation last requested by the full-screen button, not the orientation the
     * device actually has.
     */
    private boolean isFullScreen = false;
    private boolean controlsVisible = true;
    private ConstraintLayout playerLayout;
    /**
     * Set when the player was playing as the activity paused or the surface was destroyed, and
     * cleared once onResume or surfaceCreated has restarted it.
     */
    private boolean isPlayingInBackground = false;
    private SharedHandler sharedHandler;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        // 初始化视图
        initViews();

        // 设置 SurfaceView
        setupSurfaceView();

        // 设置监听器
        setupListeners();

        // 初始化 SharedHandler
        sharedHandler = SharedHandler.getInstance();
        sharedHandler.setMessageInterface(this::handleCustomMessage);

        // 开始进度更新
        startProgressThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is not paused here; only the flag is recorded.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            isPlayingInBackground = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer != null && isPlayingInBackground) {
            mediaPlayer.start();
            isPlayingInBackground = false;
            // From API 26 the current position is sought again with SEEK_CLOSEST after starting;
            // older versions only call start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition(), MediaPlayer.SEEK_CLOSEST);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清理 SharedHandler
        sharedHandler.clearMessageInterface();

        // 停止进度更新
        stopProgressThread();

        // 释放 MediaPlayer 资源
        releaseMediaPlayer();
    }


    private void initViews() {
        surfaceView = findViewById(R.id.surfaceView);
        playPauseButton = findViewById(R.id.play_pause);
        fullScreenButton = findViewById(R.id.full_screen);
        backButton = findViewById(R.id.player_back);
        currentTimeTextView = findViewById(R.id.time_current);
        totalTimeTextView = findViewById(R.id.time_total);
        seekBar = findViewById(R.id.player_progress);
        mediaController = findViewById(R.id.media_controller);
        topLayout = findViewById(R.id.toplayout);
        playerLayout = findViewById(R.id.player_layout);

        // Placeholder until the prepared listener replaces it with the duration, after which
        // progress and maximum are both in milliseconds.
        seekBar.setMax(100); // 初始 SeekBar 最大值设为 100
    }

    private void setupSurfaceView() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    try {
                        // A player that survived a surface loss is reattached to the new surface;
                        // if the holder is rejected, the player is rebuilt from scratch by
                        // playVideo.
                        mediaPlayer.setDisplay(holder);
                    } catch (IllegalArgumentException e) {
                        releaseMediaPlayer();
                        playVideo(holder);
                        // The new player starts itself once prepared; it must not be started before.
                        isPlayingInBackground = false;
                    }
                    if (isPlayingInBackground) {
                        mediaPlayer.start();
                        isPlayingInBackground = false;
                    }
                } else {
                    playVideo(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only records that playback was running; the player keeps its state and is
                // reattached in surfaceCreated.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    isPlayingInBackground = true;
                }
            }
        });

        // 点击事件切换控制器显示/隐藏
        playerLayout.setOnClickListener(view -> toggleControlsVisibility());
    }

    private void setupListeners() {
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        fullScreenButton.setOnClickListener(v -> toggleFullScreen());
        backButton.setOnClickListener(v -> finish());

        // SeekBar 拖动事件
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the programmatic setProgress calls in updateProgress
                // from seeking back into the player; progress is in milliseconds because the
                // maximum is the duration.
                if (fromUser && mediaPlayer != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // SEEK_CLOSEST lands on the nearest frame; the single-argument overload
                        // used below API 26 takes no seek mode.
                        mediaPlayer.seekTo(progress, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        mediaPlayer.seekTo(progress);
                    }
                    currentTimeTextView.setText(formatTime(mediaPlayer.getCurrentPosition()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing for the drag means each progress change seeks a paused player instead of
                // one that keeps advancing.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback restarts after every drag, even if it was paused before the drag
                // started, so the button shows pause again.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.icon_player_pause);
                    updateProgress();
                }
            }
        });
    }

    private void playVideo(SurfaceHolder holder) {
        // Releasing first also abandons the audio focus held for any earlier player, so a second
        // surface creation never leaves two players alive.
        releaseMediaPlayer(); // 释放之前的 MediaPlayer 资源

        // 初始化 MediaPlayer
        mediaPlayer = new MediaPlayer();
        // Marks the stream as media playback so the system treats it like music audio.
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());

        // 设置 OnPreparedListener，准备完成后调整大小并开始播放
        mediaPlayer.setOnPreparedListener(mp -> {
            // Runs once prepareAsync finishes: size the surface, show the duration, then attach
            // the display and start; the holder used is the one passed to this playVideo call.
            // Example: a 90500 ms video gives the seek bar a maximum of 90500 and the label
            // "01:30".
            setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            int duration = mediaPlayer.getDuration();
            totalTimeTextView.setText(formatTime(duration));
            seekBar.setMax(duration); // 更新 SeekBar 的最大值
            updateProgress(); // 初始化进度更新

            mediaPlayer.setDisplay(holder);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.icon_player_pause);
        });

        // 设置 OnCompletionListener，播放完成后重置播放器
        mediaPlayer.setOnCompletionListener(mp -> resetPlayer());

        // 设置 OnErrorListener，处理播放错误
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // Returning true also keeps MediaPlayer from calling the completion listener after an
            // error.
            return true; // 返回 true 表示错误已处理
        });

        // 设置 OnBufferingUpdateListener（不处理缓冲进度）
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
        });

        // 设置 OnSeekCompleteListener，调整播放进度后更新时间
        mediaPlayer.setOnSeekCompleteListener(mp -> updateProgress());

        // 请求音频焦点并设置视频源
        requestAudioFocusAndPlay();
    }

    // 请求音频焦点并播放视频
    private void requestAudioFocusAndPlay() {
        // 请求音频焦点
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Without an AudioManager no source is set, so the player is never prepared.
        if (audioManager == null) return;
        // Kept so that releaseMediaPlayer can abandon the focus this player asked for.
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // 获得音频焦点，恢复音量并恢复播放
                        if (mediaPlayer != null) {
                            // Regaining focus restores full volume after ducking and starts
                            // playback even if it was paused before focus was lost.
                            mediaPlayer.setVolume(1.0f, 1.0f);
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start(); // 在 UI 线程中调用 start
                            }
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // 音频焦点永久丢失，停止播放并释放资源
                        releaseMediaPlayer();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // 暂时丢失音频焦点，暂停播放
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause(); // 在 UI 线程中调用 pause
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // 暂时丢失焦点但可以降低音量，降低音量到一个合适的值
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // 在 UI 线程中设置音量
                        }
                        break;
                }
            }
        };
        // Focus is requested for the music stream with permanent gain; the listener reacts to
        // later changes.
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // 检查是否获得焦点
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Intent intent = getIntent();
            String videoSrc = intent.getStringExtra("video");
            LogUtil.d("video path: " + videoSrc);
            // A missing extra leaves nothing to play; an IOException from setDataSource is only
            // printed.
            if (videoSrc != null) {
                try {
                    mediaPlayer.setDataSource(videoSrc);
                    mediaPlayer.prepareAsync(); // 异步准备播放器
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopProgressThread() {
        // cancel(true) interrupts the loop's sleep, which ends it through the InterruptedException
        // handler.
        if (progressUpdateFuture != null && !progressUpdateFuture.isDone()) {
            progressUpdateFuture.cancel(true);
        }
    }

    private void releaseMediaPlayer() {
        // Nulling the field makes repeated calls harmless, which matters because onDestroy, focus
        // loss and playVideo can all call this.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(audioFocusListener);
            LogUtil.d("mediaPlayer released.");
        }
    }

    private void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        adjustAspectRatio();
    }

    private void adjustAspectRatio() {
        // Called before the video size is known, for example on a configuration change, it leaves
        // the layout unchanged.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }

        // Height over width, e.g. 1080/1920 = 0.5625 for a 1920x1080 video.
        float aspectRatio = videoHeight / videoWidth;

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

        int displayWidth;
        int displayHeight;

        // Landscape fits to the full screen width. Example: on a 2400x1080 screen the height is
        // 2400*0.5625 = 1350, which the check below clamps to 1080 with width 1080/0.5625 = 1920.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayWidth = screenWidth;
            displayHeight = (int) (displayWidth * aspectRatio);
        } else {
            // The surface fills the screen; its own size may still be the one of the last fit.
            displayWidth = screenWidth;
            displayHeight = screenHeight;
            float screenAspectRatio = (float) displayHeight / displayWidth;

            // A screen taller than the video keeps the full width and shrinks the height;
            // otherwise it keeps the full height and shrinks the width. Example: on 1080x2400 the
            // ratio 2.22 beats 0.5625, so the surface is 1080x607.
            if (screenAspectRatio > aspectRatio) {
                displayHeight = (int) (displayWidth * aspectRatio);
            } else {
                displayWidth = (int) (displayHeight / aspectRatio);
            }
        }

        // Guarantees the surface never exceeds the screen height, keeping the ratio by recomputing
        // the width.
        if (displayHeight > screenHeight) {
            displayWidth = (int) (screenHeight / aspectRatio);
            displayHeight = screenHeight;
        }

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = displayWidth;
        lp.height = displayHeight;

        // Constraining all four sides to the parent centres the sized surface in the player
        // layout.
        lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reruns the fit whenever a configuration change is delivered, since the screen metrics
        // used there change with orientation.
        super.onConfigurationChanged(newConfig);

        // 当设备发生方向变化时，调整视频播放器的布局和大小比例
        adjustAspectRatio();
    }

    private void startProgressThread() {
        // This runs on a pool thread and touches neither views nor the player. Every 500 ms it
        // posts UPDATE_PROGRESS, and handleCustomMessage checks that the player is playing and does
        // the view work on the handler's thread, the thread that also releases the player.
        progressUpdateFuture = MyThreadPool.THREAD_POOL_EXECUTOR.submit(() -> {
            try {
                // Stops only through interruption, either from cancel(true) or a pending interrupt
                // on the pool thread.
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(PROGRESS_UPDATE_INTERVAL_MS);
                    sharedHandler.getHandler().sendEmptyMessage(UPDATE_PROGRESS);
                }
            } catch (InterruptedException e) {
                LogUtil.e("进度更新线程被中断: " + e);
                // Restoring the flag lets the pool thread see the interruption after this task
                // returns.
                Thread.currentThread().interrupt();// 重新设置中断标志，供调用者处理
            }
        });
    }

    private void handleCustomMessage(Message message) {
        switch (message.what) {
            case UPDATE_PROGRESS:
                // While paused or not yet prepared, the ticks are ignored and the controls stay
                // where they were.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    updateProgress();
                    LogUtil.d("进度更新成功");
                }
                break;
            default:
                break;
        }
    }

    private void updateProgress() {
        // Also called from seek completion, the prepared listener and button handlers, so it must
        // tolerate a released player.
        if (mediaPlayer == null) return;

        int currentPosition = mediaPlayer.getCurrentPosition();
        seekBar.setProgress(currentPosition);
        currentTimeTextView.setText(formatTime(currentPosition));
    }

    private String formatTime(int milliseconds) {
        // Hours are dropped by the modulo: 3725000 ms is 3725 s, giving minutes 62 % 60 = 2 and
        // seconds 5, so "02:05".
        int totalSeconds = milliseconds / 1000;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void resetPlayer() {
        // Resets only the UI; the next press on play calls start on the completed player.
        playPauseButton.setImageResource(R.drawable.icon_player_start);
        seekBar.setProgress(0);
        currentTimeTextView.setText(formatTime(0));
    }

    private void togglePlayPause() {
        if (mediaPlayer == null) return;

        // The button image always mirrors the action just taken, so it shows the action the next
        // press will undo.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.icon_player_start);
        } else {
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.icon_player_pause);
            updateProgress();
        }
    }

    private void toggleFullScreen() {
        if (!isFullScreen) {
            // The resize right after uses whatever orientation the configuration reports at that
            // moment; onConfigurationChanged fits the surface again when the change arrives.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullScreenButton.setImageResource(R.drawable.icon_player_shrink);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            fullScreenButton.setImageResource(R.drawable.icon_player_enlarge);
        }
        isFullScreen = !isFullScreen;

        // 调整视频大小
        adjustAspectRatio();
    }

    private void toggleControlsVisibility() {
        if (controlsVisible) {
            topLayout.setVisibility(View.GONE);
            mediaController.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.VISIBLE);
            mediaController.setVisibility(View.VISIBLE);
        }
        // The fit is computed from screen metrics, not from the space the controls leave, so
        // hiding or showing them does not change the computed surface size.
        controlsVisible = !controlsVisible;

        // 调整视频大小
        adjustAspectRatio();
    }
}
