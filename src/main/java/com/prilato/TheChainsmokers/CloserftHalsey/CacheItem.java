package com.prilato.TheChainsmokers.CloserftHalsey;

/**
 * One entry of an AudioCacheMap: the state of a remote track's local copy. Instances handed out by
 * the map are copies, so reading their fields needs no locking.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // true while the local copy is on storage
    public boolean downloaded;

    // name of the local copy inside the cache directory ("" when none)
    public String fileName = "";

    public CacheItemStatus status = CacheItemStatus.NONE;

    // file size, or the playback position to resume from (0 = restart)
    public int size;

    // full path of the local copy, as given to AudioCacheMap.setPath ("" when none)
    String path = "";

    // an item for keys the cache does not know
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.status = status;
        item.size = size;
        item.path = path;
        return item;
    }
}
