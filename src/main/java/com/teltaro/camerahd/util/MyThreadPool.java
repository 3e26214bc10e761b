package com.teltaro.camerahd.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one pool for background work: thumbnails, media scans, timers, progress updates and PDF
 * saving. Its threads are daemons, so they never keep the process alive.
 */
public class MyThreadPool {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(4, CPU_COUNT + 1);
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE * 2;
    private static final AtomicInteger threadCount = new AtomicInteger();

    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(128),
            runnable -> {
                Thread thread = new Thread(runnable, "MyThreadPool #" + threadCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private MyThreadPool() {
        throw new AssertionError();
    }
}
