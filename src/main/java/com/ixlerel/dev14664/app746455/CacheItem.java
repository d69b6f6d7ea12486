/*
 * Holds the cache record of one track: a file name, a completeness flag, a size and a CacheState
 * that covers both download and playback stages, each a public field its users set directly.
 */
package com.ixlerel.dev14664.app746455;

/**
 * One entry of an {@link AudioCacheMap}: the cached file of one source uri and its state. The map
 * hands out the stored object itself, so a caller sees later changes to it.
 */
public class CacheItem {

    /** Where a track stands in the cache, and while it plays, how it plays. */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STOPPED,
        STREAMING,
        PLAYING,
        PAUSED
    }

    /** Name of the cached file inside the cache directory; empty when none was assigned. */
    public String fileName = "";
    /** True while the cached file is complete and can be played. */
    public boolean isCached;
    public CacheState state = CacheState.NONE;
    public int size;

    /** An item for a uri the cache does not know. */
    public static CacheItem empty() {
        // A new object on each call, so changing it touches no other caller's item.
        return new CacheItem();
    }
}
