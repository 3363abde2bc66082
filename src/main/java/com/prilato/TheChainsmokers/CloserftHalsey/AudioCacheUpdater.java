/*
 * Records a finished download in a named audio cache map and saves that map to its file, reporting
 * the outcome by local broadcast. onHandleIntent checks the extras, then takes the map registered
 * with AudioCacheService, or reads it from the file, or starts an empty one. It marks the row as
 * downloaded and writes the map through AudioCacheSaver.save. The map is shared with every other
 * user of that registry, and onDestroy can cancel the save through a flag.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Foreground service that records a finished download (KEY downloaded to PATH) in a cache that is
 * not the current one (AUDIO_CACHE_FILENAME) and saves that cache. It broadcasts SAVED echoing KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, else CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prilato.TheChainsmokers.CloserftHalsey.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.prilato.TheChainsmokers.CloserftHalsey.extra.KEY";
    private static final String EXTRA_PATH = "com.prilato.TheChainsmokers.CloserftHalsey.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT";

    private static final int NOTIFICATION_ID = 5622;

    // set when the service is torn down during an update
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is the one AudioCacheSaver uses, and it is posted before any
        // intent is handled.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while onHandleIntent runs on the worker thread, hence
        // volatile. The flag is read only after the map has been changed, so a cancelled update
        // still leaves the in-memory map updated but unsaved.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // ERROR stays the result when any extra is missing or empty; an empty key, for example,
        // broadcasts ERROR with KEY "".
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // the named cache, else its file, else a new one
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    try (InputStream in = openFileInput(filename)) {
                        map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Registering the map lets later findCache callers, AudioCacheSaver among
                    // them, get this same object instead of reading the file again.
                    AudioCacheService.registerCache(filename, map);
                }
                map.setPath(key, path);
                map.setDownloadedFlag(key, true);
                map.setStatus(key, CacheItemStatus.DOWNLOADED);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheSaver.save(this, filename, map);
                    result = "SAVED";
                }
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        // Only SAVED carries PATH and the autoplay extras; CANCELLED and ERROR carry KEY alone.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
