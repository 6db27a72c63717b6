/*
 * Rejects a click when the same view id repeats within the interval (1000 ms by default) of the
 * last accepted click. The state is static and shared by every caller.
 */
package com.brilemex.paperless.util;

public class ClickThrottle {
    private static long lastTime = 0;
    private static long interval = 1000;
    private static int lastId = -1;

    public static boolean isFastClick(int viewId) {
        return isFastClick(viewId, interval);
    }

    public static boolean isFastClick(int viewId, long minInterval) {
        boolean isFastCLick = false;
        long curTime = System.currentTimeMillis();
        long delta = curTime - lastTime;
        if (lastId == viewId && lastTime > 0 && delta < minInterval) {
            isFastCLick = true;
        } else {
            // Only accepted clicks move the timestamp, so a burst of fast clicks is timed from its
            // first click.
            lastTime = curTime;
            lastId = viewId;
        }
        return isFastCLick;
    }
}
