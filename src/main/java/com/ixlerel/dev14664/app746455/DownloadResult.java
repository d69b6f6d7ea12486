/*
 * Carries the figures of a status page in public int fields that DownloadTasks.parse fills, plus
 * one shared empty instance that stands for a page that could not be read.
 */
package com.ixlerel.dev14664.app746455;

/**
 * What a live stream server's status page (7.html) tells: its status (0 = offline), the
 * listener counts, the bitrate and the song playing.
 */
public class DownloadResult {

    /**
     * One instance serves every failure, with all counts 0 and the title "", so callers can tell
     * it apart with ==.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only code in this package, such as parse, sets it; getSongTitle reads
     * it.
     */
    String songTitle = "";

    /** The one result that holds nothing; callers compare it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song playing, "" when the page names none; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
