package com.altatec.utils;

/**
 * Thread helpers.
 */
public final class ThreadUtils {
    /**
     * Sleeps for the given milliseconds. An interrupt ends the sleep early and stays set on the
     * thread, so its owner still sees it.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
