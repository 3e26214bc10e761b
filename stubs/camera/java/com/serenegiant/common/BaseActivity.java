/*
 * Stand-in for the UVC camera library's base activity: an AppCompatActivity that can queue
 * work on a background worker thread.
 */
package com.serenegiant.common;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AppCompatActivity with a background worker for {@link #queueEvent}. The worker thread is
 * started on first use and stopped in onDestroy.
 */
public class BaseActivity extends AppCompatActivity {

    private ScheduledThreadPoolExecutor mWorker;
    private boolean mDestroyed;

    /**
     * Runs the task on the background worker after delayMillis (real time). Ignored once the
     * activity is destroyed.
     */
    protected synchronized void queueEvent(Runnable task, long delayMillis) {
        if (mDestroyed || task == null) {
            return;
        }
        if (mWorker == null) {
            String name = getClass().getSimpleName() + "-worker";
            mWorker = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            });
            // On shutdown, tasks still waiting for their delay are dropped.
            mWorker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        }
        mWorker.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            mDestroyed = true;
            if (mWorker != null) {
                mWorker.shutdown();
                mWorker = null;
            }
        }
        super.onDestroy();
    }
}
