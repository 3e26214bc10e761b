/*
 * Shows elapsed recording time as REC:HH:MM:SS in a TextView, driven by a java.util.Timer task
 * that fires every 500 ms and hands each tick to the UI thread. The counter advances when the
 * wall-clock second changes, so half-second polling catches each new second.
 */
package com.teltaro.camerahd.util;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTimer {

    private final Timer showTimer;
    private final Activity mActivity;
    private final TextView mTextView;
    private ShowTimerTask showTimerTask;
    private int recTime;
    private int second;

    public RecordTimer(Activity mActivity, TextView mTextView) {
        this.mActivity = mActivity;
        this.mTextView = mTextView;
        initTime();
        showTimer = new Timer();
    }

    private void setTime() {
        Time mTime = new Time();
        mTime.setToNow();
        int secondNow = mTime.second;
        // recTime == 0 forces the first tick to count, so the display starts at REC:00:00:01.
        // Example: recTime 3725 shows REC:01:02:05.
        if (second != secondNow || recTime == 0) {
            second = secondNow;
            recTime++;
            int showhour = recTime / 3600;
            int showminute = (recTime % 3600) / 60;
            int showsecond = recTime % 60;
            String text = "REC:" + String.format("%02d", showhour) + ":" + String.format("%02d", showminute)
                    + ":" + String.format("%02d", showsecond);
            mTextView.setText(text);
        }
    }

    public void initTime() {
        recTime = 0;
        Time mTime = new Time();
        mTime.setToNow();
        second = mTime.second;
    }

    public void clearTime() {
        // With second at 0, the next tick in any other wall-clock second counts at once.
        second = 0;
    }

    public void cancelShowTimer() {
        if (showTimer != null && showTimerTask != null) {
            showTimerTask.cancel();
        }
        mTextView.setVisibility(View.INVISIBLE);
    }

    /** Ends the timer's thread; the timer cannot be started again. */
    public void release() {
        showTimer.cancel();
    }

    public void startShowTimer() {
        if (showTimer != null && showTimerTask != null) {
            showTimerTask.cancel();
        }
        mTextView.setText(null);
        mTextView.setVisibility(View.VISIBLE);
        showTimerTask = new ShowTimerTask();
        // Waits 500 ms before the first tick, then repeats every 500 ms; scheduling after release
        // throws IllegalStateException because the Timer is cancelled.
        showTimer.schedule(showTimerTask, 500, 500);
    }

    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // run executes on the Timer's background thread, while setTime updates the TextView,
            // which must happen on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setTime();
                }
            });
        }
    }
}
