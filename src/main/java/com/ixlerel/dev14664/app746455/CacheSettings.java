/*
 * Answers two fixed cache questions for the audio screens from compile-time constants, so the
 * answers never change while the app runs.
 */
package com.ixlerel.dev14664.app746455;

/**
 * How the audio screens use the audio cache: whether downloaded files are kept between runs
 * (retention), and whether tracks queued for the cache are downloaded when a screen asks for them
 * (download on demand).
 */
final class CacheSettings {

    private static final boolean retentionEnabled = true;
    private static final boolean downloadOnDemand = true;

    private CacheSettings() {
    }

    static boolean isRetentionEnabled() {
        return retentionEnabled;
    }

    static boolean isDownloadOnDemand() {
        return downloadOnDemand;
    }
}
