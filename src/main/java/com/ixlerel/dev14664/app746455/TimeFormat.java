/*
 * Uses integer division only, so part seconds are dropped rather than rounded.
 */
package com.ixlerel.dev14664.app746455;

import java.util.Locale;

/**
 * Formats a playback time given in milliseconds as the screens show it: "m:ss", or "h:mm:ss" from
 * one hour on. A negative time shows as "0:00".
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so "1:02:05"; 65,999 ms gives 65
        // s, which is "1:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
