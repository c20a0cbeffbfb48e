package com.alibaba.lindorm.client.core.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures how long the JVM stood still (for example in garbage collection) since the guard was
 * made. One daemon thread, started with the first guard, sleeps in short steps and counts the
 * time each step overslept by more than a threshold.
 */
public class VMPauseGuard {

    private static final long SLEEP_MS = 50;

    /**
     * Oversleeping by less than this is scheduling noise, not a pause.
     */
    private static final long THRESHOLD_MS = 20;

    private static final AtomicLong TOTAL_PAUSE_MS = new AtomicLong();

    static {
        Thread monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                long last = System.nanoTime();
                while (true) {
                    try {
                        Thread.sleep(SLEEP_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    long extra = (now - last) / 1000000L - SLEEP_MS;
                    if (extra > THRESHOLD_MS) {
                        TOTAL_PAUSE_MS.addAndGet(extra);
                    }
                    last = now;
                }
            }
        }, "lindorm-vm-pause-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    private final long startPause;

    public VMPauseGuard() {
        this.startPause = TOTAL_PAUSE_MS.get();
    }

    /**
     * @return the pause time seen since this guard was made, in ms
     */
    public long pauseTime() {
        return TOTAL_PAUSE_MS.get() - startPause;
    }
}
