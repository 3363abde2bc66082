/*
 * Collects the cache's queries, per-entry updates and download commands. Many of these share their
 * names and parameters with AudioCacheMap's methods.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.PendingIntent;

import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;

/**
 * What AudioCacheService offers its bound clients. Keys are the tracks' source uris.
 */
public interface AudioCacheApi {
    boolean hasEntry(String key);

    boolean isReady(String key);

    String getTempPath(String key);

    String getFilePath(String key);

    // path of a CacheItem.fileName inside the cache directory
    String getCachedFilePath(String fileName);

    /**
     * The AudioCacheMap method of this shape, getItem, returns a copy for a known key and
     * CacheItem.empty() for any other key.
     */
    CacheItem getCacheItem(String key);

    /**
     * fileSize is an int, so a size above Integer.MAX_VALUE bytes cannot be passed.
     */
    void setFileSize(String key, int fileSize);

    void setFileSizeAndStatus(String key, int fileSize, CacheItemStatus status);

    void setStatus(String key, CacheItemStatus status);

    void setDownloadedFlag(String sourceFilePath, boolean downloaded);

    void mergeAndDelete(String filename);

    void cancelDownload(String key);

    boolean delete(String sourceFilePath);

    boolean downloadFile(String sourceFilePath);

    /**
     * autoplayIntent is a PendingIntent, which can be sent later with the caller's identity.
     */
    boolean download(String sourceFilePath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);
}
