package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that owns the currently selected AudioCacheMap. It starts the
 * downloader, loader, saver and updater services and turns their local broadcasts into AudioCache
 * broadcasts and cache map updates. All receivers are registered with LocalBroadcastManager, so
 * they only see broadcasts sent within this process.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /*======================================
     * Cache maps
     *======================================*/

    //  Map of filename keys to cache map objects.
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    // currently loaded cache (with its filename)
    private String currentFilename = "";

    // informs this service when files in the cache map are deleted
    private final AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String sourceFilePath, String destFilePath, boolean success) {
            // Results of deletions made by the cache map itself. Success is reported as DELETED;
            // failure is reported as ERROR with a message naming the destination file.
            if (success)
                broadcastDeleted(sourceFilePath, destFilePath);
            else
                broadcastErrorMessage(sourceFilePath, getString(R.string.unable_to_delete_file, destFilePath));
        }
    };

    // currently loaded cache
    private AudioCacheMap currentMap = new AudioCacheMap(1024, mapDeleteListener);

    // current status listener
    private StatusListener externalListener;

    /*======================================
     * Broadcast receivers
     *======================================*/

    // receiver for download activities
    private FileDownloaderReceiver downloaderReceiver;

    // receiver for cache saving activities
    private AudioCacheSaverReceiver saverReceiver;

    // receiver for cache loading activities
    private AudioCacheLoaderReceiver loaderReceiver;

    // receiver for cache updating activities
    private AudioCacheUpdaterReceiver updaterReceiver;

    // for local broadcasts
    LocalBroadcastManager localBroadcast;

    /*======================================
     * Status variables
     *======================================*/

    // last time the file list changed
    private long lastChangeTime;

    // start time of the last finished save of the file list
    private long lastSaveTime;

    // start time of the save in progress
    private long saveStartTime;

    // loading cache filename
    private String loadingFilename;

    // filename of cache currently being saved
    private String savingFilename;

    // cache filename to load once the current save has finished
    private String pendingLoadFilename = "";

    // pending download related variables

    // the source paths of pending downloads
    private Set<String> pendingDownloads;

    // how many downloads are currently active
    private int activeDownloads;

    /*======================================
     * Notification handling variables
     *======================================*/

    // notification builder
    private NotificationCompat.Builder notificationBuilder;

    // notification manager
    private NotificationManager notificationManager;

    // gets the cache map default size
    static int getDefaultCacheSize() {
        // Matches the capacity passed to every AudioCacheMap this service creates: in the field
        // initializer, in onCreate and in switchCache.
        return 1024;
    }

    // listens for changes from the cache map and forwards them locally
    private final StatusListener statusForwarder = new StatusListener() {
        // Every status change on the current map moves lastChangeTime forward, and
        // hasUnsavedChanges compares against it. Any status change therefore marks the map for the
        // next saveIfChanged. The external listener is called after the local broadcast has been
        // sent.
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            // record the change time
            lastChangeTime = System.currentTimeMillis();

            // broadcast a status change message
            AudioCacheService.this.broadcastStatusChange(status, key);

            // forward to external listener if one has been added
            if (externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    /*======================================
     * Notification handling
     *======================================*/

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for every bind request; each one wraps this same service
        // instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    // shows the notification as a foreground service
    private void showForeground(Notification notification) {
        // increment active downloads
        activeDownloads++;

        // show this as a foreground process
        startForeground(R.id.audio_download_notification, notification);
    }

    /*======================================
     * Service lifecycle
     *======================================*/

    @Override
    public void onCreate() {
        super.onCreate();

        // get the local broadcast instance
        localBroadcast = LocalBroadcastManager.getInstance(this);
        CachePrefs.init(this);

        // get the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // given to the notification builder, or the foreground notification has no channel to post
        // to on those versions.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create a channel of low importance to run as a background service
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // hide the notification on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // hide the notification badge
            channel.setShowBadge(false);
            // turnoff light and vibration
            channel.enableLights(false);
            channel.enableVibration(false);
            // create the notification channel
            notificationManager.createNotificationChannel(channel);
        }

        // create the initial cache map if one was not supplied
        if (currentMap == null || currentMap == AudioCacheMap.DEFAULT) {
            // A null map or the shared DEFAULT instance is replaced by a fresh map before the
            // status listener is attached on the next line.
            currentMap = new AudioCacheMap(1024, mapDeleteListener);
        }

        // add status listener to map
        currentMap.statusListener = statusForwarder;

        // register broadcast receiver
        if (downloaderReceiver == null) {
            // These action strings must equal the ones the FileDownloader broadcasts. The category
            // is added to every filter and to every broadcast this service sends.
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // No save is in progress yet, so the first startSave is not blocked by the
                // duplicate-save check.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first loadCache for any name is allowed.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the SAVED broadcast of the save started below does
        // not reach this instance. savingFilename is cleared here before saveIfChanged, so the
        // duplicate-save check cannot block that final save.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache map
        saveIfChanged();

        // remove listener and current value
        if (currentMap != null) {
            // Maps stay in the static registry after this service is gone, so both listeners are
            // detached to stop them calling into a destroyed service. This must come after
            // saveIfChanged, which still reads currentMap.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        // The parent call comes last, after all cleanup.
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*======================================
     * Cache management
     *======================================*/

    // associates a cache map with the key (removes the entry if the map is null)
    public static void registerCache(String key, AudioCacheMap map) {
        // A null or empty key is ignored. A null map removes the entry instead of storing it,
        // since ConcurrentHashMap would reject a null value with a NullPointerException. The
        // registry is static, so registered maps outlive any one service instance.
        if (key != null && key.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null)
                    audioCacheMaps.put(key, map);
                else
                    audioCacheMaps.remove(key);
            }
        }
    }

    // finds the cache map registered under the key
    public static AudioCacheMap findCache(String key) {
        // Returns null for a null or empty key, and before anything has been registered.
        if (key != null && key.length() > 0 && audioCacheMaps != null)
            return audioCacheMaps.get(key);
        return null;
    }

    // remembers that the cache file with this name could not be found
    private static void markNotFound(Context context, String filename) {
        // The flag is stored under "notfound_" plus the filename in the private
        // "AudioCacheService" preferences; for example "main.cache" is stored as
        // "notfound_main.cache". apply writes it in the background. This class only sets the flag,
        // and mergeAndDelete then skips that filename.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // returns true if the cache file with this name was marked as not found
    private static boolean isMarkedNotFound(Context context, String filename) {
        // False for a null or empty name and for any name never marked.
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    // selects the current audio cache map to use
    // this could involve switching caches
    public final void selectCache(String key) {
        // The key must not be null. An empty key does nothing, and selecting the current key again
        // returns at once. When a named cache is current, it is saved and then replaced without
        // merging. When none is named yet, the entries collected in the unnamed map are merged
        // into the selected one, and the return below keeps switchCache from running a second
        // time.
        if (key.length() > 0) {
            // if current cache map is set
            if (currentMap != null) {
                // if the same as the current key, then exit
                if (key.equals(currentFilename)) return;

                // if a cache is already selected, save it before switching
                if (currentFilename != null && currentFilename.length() > 0) {
                    // save the current cache
                    saveCurrentCache();
                } else {
                    // no cache selected yet:
                    // switch to the next cache and then merge the contents
                    switchCache(key, true);
                    return;
                }
            }

            // switch cache without merging
            switchCache(key, false);
        }
    }

    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        return "";
    }

    @Override
    public final String getCachedFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Like the other accessors below, this answers as for an unknown key once currentMap is null,
     * which happens only in onDestroy.
     */
    @Override
    public final boolean hasEntry(String key) {
        if (currentMap != null) {
            return currentMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isReady(String key) {
        if (currentMap != null)
            return currentMap.isReady(key);
        return false;
    }

    @Override
    public final String getTempPath(String key) {
        if (currentMap != null)
            return currentMap.getTempPath(key);
        return "";
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null)
            return currentMap.getFilePath(key);
        return "";
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final void setFileSize(String key, int fileSize) {
        if (currentMap != null)
            currentMap.setFileSize(key, fileSize);
    }

    @Override
    public final void setFileSizeAndStatus(String key, int fileSize, CacheItemStatus status) {
        if (currentMap != null)
            currentMap.setFileSizeAndStatus(key, fileSize, status);
    }

    @Override
    public final void setStatus(String key, CacheItemStatus status) {
        if (currentMap != null)
            currentMap.setStatus(key, status);
    }

    @Override
    public final void setDownloadedFlag(String sourceFilePath, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloadedFlag(sourceFilePath, downloaded);
    }

    /**
     * The filename must not be null. Names marked not found and the current cache are skipped. The
     * loader is started with MERGE_AND_DELETE, and its LOADED, FILE_NOT_FOUND and ERROR broadcasts
     * are handled separately by AudioCacheLoaderReceiver.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        // make sure this is valid path and was not marked as not found
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            // if not the current filename
            if (!filename.equals(currentFilename)) {
                // load the cache to merge it and then delete its file
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", filename);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only queued or downloading items are cancelled; for other states nothing is sent. The result
     * comes back through FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(String key) {
        // if map is set
        if (currentMap != null
                // and path is valid
                && key != null && key.length() > 0) {
            // get the item's current state
            CacheItemStatus status = currentMap.getStatus(key);
            // if item is downloading or queued
            if (status == CacheItemStatus.QUEUED
                    || status == CacheItemStatus.DOWNLOADING) {
                // cancel the download
                Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", key);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TIMESTAMP", System.currentTimeMillis());

                // these are used for auto-updating cache map
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Nothing is deleted unless downloading is allowed and the item is ready. Once those checks
     * pass the call returns true, even when the map has no path for the key. The deletion itself
     * finishes later, and its outcome is only broadcast.
     */
    @Override
    public final boolean delete(String sourceFilePath) {
        // get the cache map
        if (currentMap != null
                // and source path is valid
                && sourceFilePath != null && sourceFilePath.length() > 0
                // and is readily available
                && CachePrefs.canDownload() && isReady(sourceFilePath)) {
            // start a file deletion process
            final AudioCacheMap map = currentMap;
            final String path = currentMap.getFilePath(sourceFilePath);
            if (path != null && path.length() > 0) {
                // If the file is already gone, the flag and status are reset at once and no
                // DELETED broadcast is sent.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            // Runs after the task finishes, on the map the deletion started
                            // from, which onDestroy does not clear. The flag is cleared before the
                            // status change, so anything reacting to the READY status already sees
                            // the file as not downloaded.
                            if (success) {
                                // clear the downloaded flag
                                map.setDownloadedFlag(sourceFilePath, false);

                                // update status (makes cache map update)
                                map.setStatus(sourceFilePath, CacheItemStatus.READY);

                                // broadcast the event
                                broadcastDeleted(sourceFilePath, path);
                            } else {
                                broadcastErrorMessage(sourceFilePath, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // update status
                    currentMap.setDownloadedFlag(sourceFilePath, false);
                    currentMap.setStatus(sourceFilePath, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    // saves the cache map if it changed since the last save
    private void saveIfChanged() {
        // if the map has unsaved changes
        if (hasUnsavedChanges()) {
            // start saving the cache map
            startSave(currentFilename, currentMap);
        }
    }

    /*======================================
     * Downloads
     *======================================*/

    // returns true if the source path is pending download
    final boolean isPending(String fromUri) {
        // A null path, or no pending set at all, counts as not pending.
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean downloadFile(String sourceFilePath) {
        // Plain download: no forced overwrite and no autoplay.
        return download(sourceFilePath, false, false, null);
    }

    @Override
    public final boolean download(String sourceFilePath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        // if already pending then don't download
        if (isPending(sourceFilePath))
            return true;

        // if cache map is not set, or the source path is not valid
        if (currentMap == null
                || sourceFilePath == null || sourceFilePath.length() <= 0)
            return false;

        // if not overwriting file and the file is readily available
        if (!forceDownload
                && currentMap.isReady(sourceFilePath)) {
            // then get the destination path for the media file
            String localDestPath = currentMap.getFilePath(sourceFilePath);

            // if the local file exists
            File destFile = new File(localDestPath);
            // When not forced and the file exists, no download is started. The item is marked
            // READY, ALREADY_IN_CACHE is broadcast and the call returns true.
            if (destFile.exists()) {
                // then this item is ready for reading
                currentMap.setStatus(sourceFilePath, CacheItemStatus.READY);
                broadcastAlreadyCached(sourceFilePath, localDestPath);
                return true;
            }
        }

        // if the device cannot download
        if (!CachePrefs.canDownload())
            return false;

        // mark the item as queued
        currentMap.setStatus(sourceFilePath, CacheItemStatus.QUEUED);

        // get the path to the directory for this cache map and make sure it exists
        String destDir = currentMap.getDirectory();
        File cacheDir = new File(destDir);
        // The result is not checked; mkdirs also returns false when the directory already exists.
        cacheDir.mkdirs();

        // create a temporary file path in this directory
        String tempPath = currentMap.createTempPath(sourceFilePath);
        // The temporary path is stored before TO_PATH is read back from the map below.
        currentMap.setPath(sourceFilePath, tempPath);

        // call download service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", sourceFilePath);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH", currentMap.getFilePath(sourceFilePath));
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", autoplay);

        // these are used for auto-updating cache map
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", autoplayIntent);

        // don't allow overwriting
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.OVERWRITE", false);

        // reject HTML responses
        // The downloader is given this list so that a text/html response is not accepted as audio.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        // show notification as foreground download process
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);
        startService(intent);

        // Recorded after the service is started. Later calls for the same path return early
        // through isPending until a result broadcast removes it.
        addPendingDownload(sourceFilePath);

        // True means the download was requested; success or failure arrives later as broadcasts.
        return true;
    }

    // adds the key to the pending download list
    private void addPendingDownload(String sourceFilePath) {
        // create pending downloads list if it has not been set
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // add the file path to this pending downloads list
        pendingDownloads.add(sourceFilePath);
    }

    /*======================================
     * Cache: save, load, status
     *======================================*/

    // saves the current cache map under the filename
    private void saveCache(String filename) {
        // startSave skips a null or empty filename and a filename that is already being saved.
        // savingFilename is cleared again by AudioCacheSaverReceiver.
        startSave(filename, currentMap);
    }

    // returns true if the file list changed since it was last saved
    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds, and lastSaveTime is the time the save reported by
        // the SAVED broadcast started. For example, a change at 5000 after a save started at 4000
        // counts as unsaved; equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    // saves the current cache map
    private void saveCurrentCache() {
        // save the cache map reference
        registerCache(currentFilename, currentMap);

        // save the cache map
        saveCache(currentFilename);
    }

    // switches cache, either loading it from file or reusing a registered map
    // (optionally merging the current entries into it)
    private void switchCache(String cacheKey, boolean merge) {
        // A registered map is reused: its listeners are pointed at this service and, when merging,
        // the current entries are moved into it. Otherwise a map becomes current at once (the
        // current one when merging, else an empty one), is registered under the key and is merged
        // into the loaded one when loadCache's result arrives. currentFilename is updated in both cases.
        AudioCacheMap newCache = AudioCacheService.findCache(cacheKey);
        if (newCache == null) {
            // if no entry exists with with this cache identifier in the cache map list
            // then create a new map, unless the current entries are to be merged
            if (!merge || currentMap == null) currentMap = new AudioCacheMap(1024, mapDeleteListener);
            // add the status listener to this map so status broadcasts originate from here
            currentMap.statusListener = statusForwarder;

            // and associate this cache map with the cache identifier
            AudioCacheService.registerCache(cacheKey, currentMap);

            // and load the cache contents from a file
            loadCache(cacheKey);
        } else {
            // set delete callback and status listener
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = statusForwarder;

            // if merging and the maps differ
            if (merge && currentMap != null && newCache != currentMap) {
                // move the entries in the current cache map into the new cache map
                newCache.mergeFrom(currentMap);
            }

            // and use the new cache map
            currentMap = newCache;
        }

        // record the filename as current
        currentFilename = cacheKey;
    }

    /*
     * Cache loading activities
     */

    // loads the entire cache map, discarding current content
    final void loadCache(String cacheKey) {
        // only load if this cache is not already being loaded
        if (cacheKey != null && cacheKey.length() > 0
                && !cacheKey.equals(loadingFilename)) {
            // start a service to attempt to load a cache map
            Intent intent = new Intent(this, AudioCacheLoader.class);
            // A name that is already being loaded is not requested twice. loadingFilename is set
            // before the service starts and is cleared again by AudioCacheLoaderReceiver.
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", cacheKey);
            loadingFilename = cacheKey;
            startService(intent);

            // clear the pendingLoadFilename if this is the value stored
            if (cacheKey.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /*
     * Cache saving activities
     */

    // starts saving the map at the file path
    private void startSave(String filename, AudioCacheMap map) {
        // if the file path is valid
        if (filename != null && filename.length() > 0
                // and there is a map and it is not currently being saved
                && map != null && !filename.equals(savingFilename)) {
            // create an intent to activate the operation
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // save the map reference under the filename key
            registerCache(filename, map);
            // pass the filename to the saver
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", filename);
            // record that this cache is being saved
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // start the intent
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*======================================
     * Broadcasts
     *======================================*/

    // broadcasts an error message
    final void broadcastError() {
        // The FILE extra is sent as an empty string because no file is involved.
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts an error message
    final void broadcastErrorMessage(String sourceFilePath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILE", sourceFilePath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts that a cache map has been loaded
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts that a cache map operation has been cancelled
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts that a file in the cache map has been downloaded
    final void broadcastDownloaded(String sourceFilePath, String destFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", sourceFilePath);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH", destFilePath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts that a file in the cache map has been deleted
    final void broadcastDeleted(String sourceFilePath, String destFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", sourceFilePath);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH", destFilePath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcasts that the file is already in the cache map
    private void broadcastAlreadyCached(String sourceFilePath, String destFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", sourceFilePath);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH", destFilePath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * status must not be null, since its name is sent.
     */
    final void broadcastStatusChange(CacheItemStatus status, String sourceFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATUS", status.name());
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILE", sourceFilePath);
        localBroadcast.sendBroadcast(intent);
    }

    /*======================================
     * Handle intents
     *======================================*/

    // when an intent is started for this service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the action to perform
        String action = intent.getAction();

        // The intent and its action must not be null. With START_NOT_STICKY below, the system does
        // not restart this service with a null intent after killing it.
        if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.SAVE_CACHE")) {
            // get the filename
            String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
            // if no filename, then use the current one
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // if only saving if changed
            if (intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ONLY_IF_CHANGED", false)
                    // and nothing changed
                    && !hasUnsavedChanges()) {
                // do nothing if there are no changes
            } else {
                // instruct the program to save this file
                saveCache(filename);
            }
        } else if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.LOAD_CACHE")) {
            // get the filename
            String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
            // if no filename, then use the current one
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // instruct the program to load this file
            loadCache(filename);
        } else if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD")) {
            // get the download source path
            String sourceFilePath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");

            // download file
            boolean overwrite = intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
            // May be null; download adds it to the request only when present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT");
            download(sourceFilePath, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE")) {
            // get the filename
            String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");

            // delete the file: broadcasts will notify about progress
            delete(fileUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*======================================
     * Notifications
     *======================================*/
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the start notification and for every progress update.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again. The channel id
        // matches the one created in onCreate.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /*======================================
     * Broadcast received for file downloads
     *======================================*/

    // broadcast receiver class for file downloader notifications
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // handles downloading, downloaded, progress, cancelled and error broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            // current action
            String action = intent.getAction();

            // does the broadcast belong to the current cache?
            String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUDIO_CACHE_FILENAME");
            // The cache filename was stamped on the request when download() or cancelDownload()
            // ran. A broadcast counts as current only if no other cache has been selected since. A
            // null or different name sends a DOWNLOADED result through AudioCacheUpdater below.
            boolean isCurrentBroadcast = (filename != null && filename.equals(currentFilename));

            // if downloading, let cache map know the file state has changed
            if ("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");
                // currentMap is used without a null check in this receiver. It becomes null only
                // in onDestroy, after the receiver has been unregistered. Adding a key that is
                // already pending leaves the set unchanged.
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentBroadcast || currentMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // broadcast that the file is downloading
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }

            // if downloaded, message the cache map about this
            if ("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the source of the downloaded file
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    // if for the current cache, or if this file already is in the cache map
                    if (isCurrentBroadcast
                            || currentMap.hasEntry(fileUri)) {
                        // get the downloaded file path
                        String filePath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH");

                        // set the flag that the file has been downloaded
                        currentMap.setDownloadedFlag(fileUri, true);

                        // mark this file as downloaded
                        currentMap.setStatus(fileUri, CacheItemStatus.DOWNLOADED);

                        // if instructed to autoplay, then perform autoplay now
                        boolean autoplay = intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
                        // Autoplay is attempted once. A PendingIntent that was cancelled meanwhile
                        // is skipped silently.
                        if (autoplay) {
                            PendingIntent autoplayPending = intent.getParcelableExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT");
                            if (autoplayPending != null) {
                                try {
                                    autoplayPending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // is this a pending download?
                        boolean fileWasPending = isCurrentBroadcast || isPending(fileUri);

                        // remove from the downloads list
                        if (pendingDownloads != null) {
                            // Pending state was read before this removal. An empty set is dropped
                            // to null, which isPending treats as nothing pending.
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // broadcast that this file is downloaded
                        broadcastDownloaded(fileUri, filePath);

                        // if this was a pending operation
                        if (fileWasPending) {
                            // update the active downloads
                            activeDownloads--;

                            // if running as foreground service, see if can stop it
                            if (activeDownloads <= 0) {
                                // reset to zero downloads
                                activeDownloads = 0;

                                // save cache if changed
                                saveIfChanged();

                                // stop foregrounding
                                stopForeground(true);
                            }
                        }
                    }

                    // if not for the current cache
                    if (!isCurrentBroadcast) {
                        // then call cache updater to update the non-current cache
                        // with this downloaded file
                        String destFilePath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH");
                        // This can run after the branch above has already updated the current map
                        // for the same key, when that map also holds it. The updater then records
                        // the download in the cache named by the broadcast. Nothing is sent when
                        // the broadcast carried no cache name.
                        if (filename != null && filename.length() > 0
                                && fileUri != null && fileUri.length() > 0 &&
                                destFilePath != null && destFilePath.length() > 0) {
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, so on those versions the updater must enter the
                            // foreground itself soon after starting.
                            Intent updateIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            // pass along any referring information
                            if (intent != null) {
                                // All downloader extras are copied, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the cache name, key and path are set on
                                // top of them.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // add cache filename EXTRA to find the cache map to update
                            updateIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUDIO_CACHE_FILENAME", filename);

                            // add the URI and path
                            updateIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.KEY", fileUri);
                            updateIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PATH", destFilePath);

                            // locate this map and add the downloaded path
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                // Each action returns after its branch, so at most one branch handles a broadcast.
                return;
            }

            // if progress, update the progress notification
            if ("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentBroadcast || currentMap.hasEntry(fromUri))) {
                    // get the progress - this comes in units of bytes
                    long progress = intent.getLongExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PROGRESS_BYTES", 0);
                    // Both counts default to 0 when the downloader omits them and are cast to int
                    // for the notification.
                    long size = intent.getLongExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH");
                    String displayName = "";
                    if (filePath != null) {
                        // Takes the last path segment for display. "/storage/music/song.mp3" gives
                        // "song.mp3". "C:\music\song.mp3", which has no forward slash, also gives
                        // "song.mp3". A path with no separator is shown whole.
                        int slashPos = filePath.lastIndexOf('/');
                        if (slashPos < 0) slashPos = filePath.lastIndexOf('\\');
                        if (slashPos >= 0) {
                            displayName = filePath.substring(slashPos + 1);
                        } else {
                            displayName = filePath;
                        }
                    }

                    // show progress information
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
                return;
            }

            // if cancelled, let cache map know the file cancellation has happened
            if ("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation lowers the same counters as a finished download. Leaving the
                // foreground also saves the map if it changed.
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentBroadcast || currentMap.hasEntry(fileUri))) {
                    // mark as cancelled
                    currentMap.setStatus(fileUri, CacheItemStatus.CANCELLED);

                    // is this file queued or currently being downloaded?
                    boolean fileWasPending = isCurrentBroadcast || isPending(fileUri);

                    // remove from the downloads list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // if this was a pending operation
                    if (fileWasPending) {
                        // update the active downloads
                        activeDownloads--;

                        // if running as foreground service, see if can stop it
                        if (activeDownloads <= 0) {
                            // reset to zero downloads
                            activeDownloads = 0;

                            // save cache if changed
                            saveIfChanged();

                            // stop foregrounding
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // if error, let cache map know the download failed
            if ("com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && (isCurrentBroadcast || currentMap.hasEntry(fileUri))) {
                    // mark as error and let viewer know there was an error
                    currentMap.setStatus(fileUri, CacheItemStatus.ERROR);

                    // if there was an error message, then pass it along
                    String errorMessage = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent as the ERROR_MESSAGE extra of the
                    // ERROR broadcast. Without one, broadcastError sends an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fileUri, errorMessage);
                    } else {
                        // just an error message
                        broadcastError();
                    }

                    // is this file queued or currently being downloaded?
                    boolean fileWasPending = isCurrentBroadcast || isPending(fileUri);

                    // remove from the downloads list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // if this was a pending operation
                    if (fileWasPending) {
                        // update the active downloads
                        activeDownloads--;

                        // if running as foreground service, see if can stop it
                        if (activeDownloads <= 0) {
                            // reset to zero downloads
                            activeDownloads = 0;

                            // save cache if changed
                            saveIfChanged();

                            // stop foregrounding
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /*======================================
     * Broadcasts received by cache map saver
     *======================================*/

    // broadcast receiver class for notifications of cache saving
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // handles saved, cancelled and error broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if saved, record the save and broadcast it
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get the saved cache filename
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // Results for any name other than the save in progress are ignored. lastSaveTime
                // is the time the save started, so changes made while it ran stay unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    // get the time the save started
                    lastSaveTime = saveStartTime;

                    // broadcast that this cache is saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(savedIntent);

                    // clear the saving filename
                    savingFilename = "";

                    // if a filename is pending: then do a pending load
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // loadCache clears pendingLoadFilename only when it actually starts a
                        // load. It is cleared here as well in case that load is skipped because
                        // the same name is already loading.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            // if the save was cancelled
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // get the cache filename
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // lastSaveTime is not moved, so the changes still count as unsaved and the next
                // saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast cancelled message
                    broadcastCancelled(filename);

                    // clear the saving filename
                    savingFilename = "";

                    // if a filename is pending: then do a pending load
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
                return;
            }

            // if the save failed
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // get the cache filename
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // As with a cancelled save, lastSaveTime stays put, so a later saveIfChanged
                // retries.
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast that there is an error
                    broadcastError();

                    // clear the saving filename
                    savingFilename = "";

                    // if a filename is pending: then do a pending load
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /*======================================
     * Broadcasts received by cache map loader
     *======================================*/

    // broadcast receiver class for notifications of cache loading
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // handles loaded, file not found, cancelled and error broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if loaded, switch to or merge the loaded cache
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // Null or empty names are ignored. A plain load is applied only when it is for the
                // current cache; loads for a cache that has been switched away from are ignored.
                if (filename != null && filename.length() > 0) {
                    // if this is a merge-and-delete operation
                    if (intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0
                                // and it is not the current cache
                                && !filename.equals(currentFilename)) {
                            // if there is a cache map with this name
                            AudioCacheMap orphanCacheMap = findCache(filename);
                            // A merge-and-delete result is used only for a cache other than the
                            // current one, and only if a map is registered under its name. The
                            // current entries are moved into that map, which then becomes current
                            // under the current filename. The old file is deleted, its
                            // registration removed and its name marked not found, so
                            // mergeAndDelete will not load it again. lastChangeTime is moved so
                            // that the merged map is written by the next saveIfChanged.
                            if (orphanCacheMap != null) {
                                // set delete callback and status listener
                                if (orphanCacheMap != null) {
                                    orphanCacheMap.deleteListener = mapDeleteListener;
                                    orphanCacheMap.statusListener = statusForwarder;

                                    // if the maps differ
                                    if (orphanCacheMap != currentMap && currentMap != null) {
                                        // move the entries in the current cache map into the loaded cache map
                                        orphanCacheMap.mergeFrom(currentMap);
                                    }

                                    // and switch to the loaded cache map
                                    currentMap = orphanCacheMap;
                                    // register this cache map under the current filename
                                    AudioCacheService.this.registerCache(currentFilename, currentMap);
                                }

                                // get the cache file to delete
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion result is not used.
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // result is not used
                                        }
                                    });
                                    task.execute(cacheFilePath);
                                }

                                // mark the filename as not found
                                markNotFound(AudioCacheService.this, filename);

                                // remove from the cache maps map
                                if (filename != null && filename.length() > 0
                                        && audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);

                                // record the change time
                                lastChangeTime = System.currentTimeMillis();
                                // broadcast that the cache is loaded
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // if this is the current cache
                        if (filename.equals(currentFilename)) {
                            // switch to this cache, merging the current entries into it
                            switchCache(filename, true);

                            // if this is the pending filename
                            // then reset the variable
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";

                            // record the change time
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast that the cache is loaded
                            broadcastLoaded(filename);

                            // clear the loading filename
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }

            // if the load was cancelled
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // get the cache filename
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    // broadcast cancelled message
                    broadcastCancelled(filename);

                    // clear the loading filename
                    loadingFilename = "";
                }
                return;
            }

            // if the cache file was not found
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For merge-and-delete the name is marked not found and nothing is broadcast. For
                // a normal load, an ERROR is broadcast only when it is the load in progress.
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // if this is a file that was being merged and deleted
                if (intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.MERGE_AND_DELETE", false)) {
                    // mark the cache as not found so it is not looked for again
                    markNotFound(AudioCacheService.this, filename);
                }
                // otherwise for reading the cache file
                else {
                    // broadcast that there is an error
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // if the load failed
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // get the cache filename
                String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILENAME");
                // errors of merge-and-delete loads are ignored
                if (!intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.MERGE_AND_DELETE", false)) {
                    // Errors of merge-and-delete loads produce no broadcast and leave
                    // loadingFilename unchanged.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /*======================================
     * Broadcasts received by cache map updater
     *======================================*/

    // broadcast receiver class for notifications of cache updating
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // handles saved, cancelled and error broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if the other cache was updated
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // get the source of the downloaded file
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.KEY");
                // Result of the updater recording a download in a non-current cache. DOWNLOADED is
                // broadcast even when the key was not pending; only pending keys lower
                // activeDownloads.
                if (fileUri != null && fileUri.length() > 0) {
                    // get the downloaded file path
                    String filePath = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PATH");

                    // if instructed to autoplay, then perform autoplay now
                    boolean autoplay = intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPending = intent.getParcelableExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT");
                        if (autoplayPending != null) {
                            try {
                                autoplayPending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the key is removed below.
                    boolean fileWasPending = isPending(fileUri);
                    if (fileWasPending) {
                        // remove from the downloads list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    // broadcast that this file is downloaded
                    broadcastDownloaded(fileUri, filePath);

                    // if this was a pending operation
                    if (fileWasPending) {
                        // update the active downloads
                        activeDownloads--;

                        // if running as foreground service, see if can stop it
                        if (activeDownloads <= 0) {
                            // reset to zero downloads
                            activeDownloads = 0;

                            // save cache if changed
                            saveIfChanged();

                            // stop foregrounding
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // if the update was cancelled
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get the source of the downloaded file
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.KEY");
                // Only pending keys are handled, so fileWasPending below is always true here.
                if (fileUri != null && fileUri.length() > 0
                        // if this is a pending file
                        && isPending(fileUri)) {
                    // is this file queued or currently being downloaded?
                    boolean fileWasPending = isPending(fileUri);

                    // remove from the downloads list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // if this was a pending operation
                    if (fileWasPending) {
                        // update the active downloads
                        activeDownloads--;

                        // if running as foreground service, see if can stop it
                        if (activeDownloads <= 0) {
                            // reset to zero downloads
                            activeDownloads = 0;

                            // save cache if changed
                            saveIfChanged();

                            // stop foregrounding
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // if the update failed
            if ("com.prilato.TheChainsmokers.CloserftHalsey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // get the source of the downloaded file
                String fileUri = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.KEY");
                // No broadcast is sent for an updater error; only the pending count is lowered.
                if (fileUri != null && fileUri.length() > 0
                        // if this is a pending file
                        && isPending(fileUri)) {
                    // remove from the downloads list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // update the active downloads
                    activeDownloads--;

                    // if running as foreground service, see if can stop it
                    if (activeDownloads <= 0) {
                        // reset to zero downloads
                        activeDownloads = 0;

                        // save cache if changed
                        saveIfChanged();

                        // stop foregrounding
                        stopForeground(true);
                    }
                }
            }
        }

    }

}
