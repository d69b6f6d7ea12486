/*
 * Declares the callback through which a party learns the new CacheState of the item for a source
 * uri.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Marks a party that follows the state of cached items.
 */
public interface CacheStatusListener {

    /** Told by an {@link AudioCacheMap} each time an item's state is set. */
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }
}
