package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept and whether downloading is possible. The state is static, set by
 * init (AudioCacheService.onCreate), because callers ask without a Context.
 */
public final class CachePrefs {

    // the directory holding the downloaded tracks (null before init)
    private static volatile File cacheDirectory;

    private CachePrefs() {
    }

    // picks the cache directory: the app's music folder on shared storage when it is mounted,
    // else a folder in the app's private files
    static void init(Context context) {
        if (cacheDirectory != null)
            return;
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null)
            dir = new File(context.getFilesDir(), "audio_cache");
        cacheDirectory = dir;
    }

    // the cache directory path ("" before init)
    static String getCacheDirectory() {
        File dir = cacheDirectory;
        return dir != null ? dir.getPath() : "";
    }

    // true when the cache directory exists (or can be made) and is writable
    public static boolean isStorageAvailable() {
        File dir = cacheDirectory;
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    // queued items are downloaded again (e.g. after a restart) whenever downloading is possible
    public static boolean isAutoDownloadEnabled() {
        return canDownload();
    }

    // downloads need somewhere to go
    public static boolean canDownload() {
        return isStorageAvailable();
    }
}
