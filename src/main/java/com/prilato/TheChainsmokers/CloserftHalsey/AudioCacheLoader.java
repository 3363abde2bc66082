package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file (FILENAME, in the app's files) and registers the map with
 * AudioCacheService under that name before broadcasting LOADED. Also answers FILE_NOT_FOUND, ERROR
 * or CANCELLED. Every answer echoes FILENAME and MERGE_AND_DELETE. The file is never deleted here.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.prilato.TheChainsmokers.CloserftHalsey.extra.MERGE_AND_DELETE";

    // set when the service is torn down during a load
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
