package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * Told about every change of an AudioCacheMap entry, with the entry's status after the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
