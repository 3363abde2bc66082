/*
 * Loads, expands and saves playlists on an IntentService worker thread. Progress is reported as a
 * status persisted in SharedPreferences, and results go out as local broadcasts. onHandleIntent
 * dispatches on the intent action: LOAD reads a file through Playlist.PlaylistFile and checks its
 * age, EXPAND builds a playlist from four string-array resources with Playlist.PlaylistBuilder,
 * and SAVE writes the static current playlist. CANCEL is intercepted in onStartCommand on the main
 * thread, which reaches into the volatile storage and expander fields of the job the worker thread
 * is running.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

//
//  Audio562088_PlaylistManager.java
//
//  PlaylistManager
//
public class Audio562088_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives service instances. setCurrentPlaylist, notifyLoaded and
     * notifyExpanded replace it; EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and notifyNotLoaded copy its name
     * into their intents, so callers must set the status before calling them.
     */
    private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
    /**
     * The reader or writer of the current job, replaced by each load and save. It is volatile
     * because onStartCommand on the main thread sets its abortReason while the worker thread uses
     * it.
     */
    private volatile Playlist.PlaylistFile       storage;
    private volatile Playlist.PlaylistBuilder    expander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean            cancelled;        // whether this thread has been asked to cancel
    private LocalBroadcastManager broadcastManager;
    /**
     * Passes the name of the worker thread to the super constructor
     */
    public Audio562088_PlaylistManager() {
        super("Audio562088_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers all use this field, so no job may broadcast before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the worker thread is no longer needed
     */
    @Override public void onDestroy() {
        //
        // Stop certain operations and release resources
        //
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting()))
            storage.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
        // The storage abort above skips the SAVING state, so a save in progress is left to finish.
        // A builder that is still pending or running is cancelled in every state.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /**
     * Called when the worker thread has a new intent to receive
     */
    @Override protected void onHandleIntent(Intent workIntent) {
        //
        // Process the intent
        //
        if (workIntent == null)
            return;
        
        // Only LOAD, EXPAND and SAVE do work here; CANCEL and unknown actions fall through with no
        // status change.
        String action = workIntent.getAction();
        
        if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = workIntent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the caller gives
            // no MAX_AGE extra.
            long maxAge = workIntent.getLongExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails before any storage object is created. With a null
            // filename, broadcastError omits the FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING; on
            // cancellation it leaves LOADING in place.
            Playlist newPlaylist = loadPlaylist(filename, maxAge);

            // Cancellation is checked even when a playlist came back, so a CANCEL that arrives
            // mid-read discards the result. Because cancelled is never reset, any later LOAD
            // handled by this instance also ends here.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers stale, missing and failed files. notifyNotLoaded sends the
            // status set by loadPlaylist so that receivers can tell these cases apart.
            if (newPlaylist != null) {
                notifyLoaded(filename, newPlaylist);
            } else {
                notifyNotLoaded(filename);
            }
        } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // A local copy, so setCurrentPlaylist on another thread cannot swap the playlist
            // during this job.
            Playlist currPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            
            if (currPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlistID = currPlaylist.id;
            // All four resource ids must be supplied, because 0 is not a valid resource id and
            // getStringArray throws Resources.NotFoundException for it, which is not caught here.
            int trackFilesResId =             workIntent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", 0);
            int trackTitlesResId =             workIntent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", 0);
            int trackDescriptionsResId =    workIntent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId =             workIntent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename =                 workIntent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding =     false;
            
            // A null filename still passes this test, since null is not "". The save flag is then
            // honoured, and savePlaylist reports ERROR_SAVING for the null name.
            if (!"".equals(filename)) {
                saveAfterExpanding = workIntent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            // Checked before any resources are read, so an earlier CANCEL stops the job without
            // building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            }
            //
            // Expand the playlist
            //
            else if (currPlaylist != null) {
                Resources res = this.getResources();
                
                if (res != null) {
                    // Stored in the field before use, so a CANCEL from onStartCommand can cancel
                    // this builder while it runs.
                    expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                    
                    if (expander != null) {
                        String[] filesParam =             res.getStringArray(trackFilesResId);
                        String[] titlesParam =         res.getStringArray(trackTitlesResId);
                        String[] descriptionsParam =res.getStringArray(trackDescriptionsResId);
                        String[] typesStringArray = res.getStringArray(trackTypesResId);
                        
                        // The expanded playlist keeps the current playlist's id and name from the
                        // constructor, plus these metadata fields.
                        expander.description =    currPlaylist.description;
                        expander.artist =    currPlaylist.artist;
                        expander.album = currPlaylist.album;
                        expander.artwork =    currPlaylist.artwork;
                        
                        expandedPlaylist = expander.
                        addTracks(filesParam, titlesParam, descriptionsParam, typesStringArray).
                        build();
                    }
                }
            }
            //
            // Handle user cancellation
            //
            if (expander != null && expander.isCancelled()) {
                // The builder's own cancel flag is checked even if build returned a playlist, so a
                // mid-build CANCEL discards the result.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            //
            // Broadcast "playlist expanded" messages if the playlist was expanded properly
            //
            if (expandedPlaylist != null) {
                // The status is set before AudioService and the broadcast, so anything that reads
                // it during them sees EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                // notifyExpanded also replaces currentPlaylist, so a later SAVE writes the
                // expanded playlist.
                notifyExpanded(filename, expandedPlaylist);

                // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion
                // before SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            //
            // Broadcast "error expanding" message if the playlist could not be expanded
            //
            else {
                // Also reached when getResources returned null and no builder was made.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again once its inputs pass their checks, or sets
            // ERROR_SAVING if they fail.
            setStatus(PlaylistStatus.SAVING);
            
            // SAVE always writes the static current playlist; if none is set, the result is
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename =     workIntent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
            
            savePlaylist(playlist, filename);
        } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.CANCEL".equals(action)) {
            // handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread when an intent arrives, before IntentService queues it. This is what
     * lets CANCEL reach a job that is already running on the worker thread.
     */
    @Override public int onStartCommand(Intent workIntent, int flags, int startId) {
        //
        // Interpret intents
        //
        if (workIntent != null) {
            String action = workIntent.getAction();
            
            if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                // Unlike onDestroy, this abort also applies while a save is in progress.
                if (storage != null)
                    storage.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf is followed by the super call below, which still queues the CANCEL
                // intent; onHandleIntent ignores it.
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(workIntent, flags, startId);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        //
        // Create an intent to load a playlist
        //
        Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.LOAD", null, context, Audio562088_PlaylistManager.class);
        
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so a file of any age is accepted.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    
    /**
     * Returns UNKNOWN if no status has been written yet. Enum valueOf throws
     * IllegalArgumentException if the stored string does not name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        //
        // Read the status from SharedPreferences
        //
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.
        getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
            // The default argument is never used, because contains has already confirmed the key
            // exists.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getPrefsNamePrefix() {
        // The same name as the preferences file used by readStatus and writeStatus, followed by a
        // dot.
        return "com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.";
    }
    
    /**
     * Changes neither the status nor any broadcast, and a later SAVE or EXPAND uses this playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        //
        // Set the Playlist object without reloading the playlist from storage
        //
        currentPlaylist = playlist;
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
        //
        // Load the playlist specified by filename
        //
        // maxAge is the maximum age of the data in milliseconds
        //
        Playlist playlist = null;
        // Assigned to the field before reading, so a CANCEL from onStartCommand can set its
        // abortReason mid-read.
        storage = new Playlist.PlaylistFile(); // construct a playlist file loader

        if (storage == null)
            return null;

        long loadToEpochMillis;
        long fileModEpochMillis;
        long ageMillis;
        
        try {
            // The age is measured from the moment the read starts, not from when it ends.
            loadToEpochMillis = System.currentTimeMillis();
            storage.read(this, filename);
            // On cancellation or failure the playlist stays null and no FRESH or STALE status is
            // set; a failure sets ERROR_LOADING.
            if (storage.isCancelled()) // cancelled?
                ; // leave playlist null
            else if (storage.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            else {
                fileModEpochMillis = storage.timestamp;
                // For example, with maxAge 86,400,000 (one day) and a file timestamped 90,000,000
                // ms before the read, ageMillis exceeds maxAge, so the status is STALE and the
                // method returns null.
                ageMillis = loadToEpochMillis - fileModEpochMillis;
                // A negative age, from a timestamp later than the read start, also counts as
                // stale. A maxAge of 0 or less skips the check.
                if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException because it is a subclass, so a
            // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        //
        // Write the playlist to a file
        //
        if (playlist == null || filename == null || "".equals(filename)) {
            // The error broadcast carries ERROR_SAVING and, when present, the filename.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Held in the field so that a CANCEL can set its abortReason during the write.
        storage = new Playlist.PlaylistFile(playlist);

        if (storage == null)
            return;
        
        try {
            storage.write(this, filename);
            // SAVED is written only if write returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Every change is persisted, so the static readStatus and the isBusy checks see it from other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        //
        // Set the member variable and persist the status
        //
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    private void writeStatus(String key, PlaylistStatus status) {
        //
        // Write the status to SharedPreferences
        //
        SharedPreferences prefs = getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        //
        // Getter for the currentPlaylist static member variable
        //
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works without a
        // reference to the service.
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        // EXPANDING counts as busy here and in isBusySaving alike.
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        // Both checks treat EXPANDING as busy, so callers see the service as busy for the whole
        // expansion.
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void broadcastError(String filename, String playlistID) {
        //
        // Notify the main thread that an operation failed or was cancelled
        //
        Intent intent = new Intent();
        
        // Sent for both failures and cancellations; receivers tell them apart by the STATUS extra.
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name()); // status set by caller
        if (filename != null) intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
        // EXPAND errors carry the playlist id, while LOAD and SAVE errors carry the filename.
        if (playlistID != null) intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        //
        // Notify the main thread that a playlist file has been saved
        //
        Intent intent = new Intent();
        
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is never null here, because savePlaylist rejects null names before writing.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void notifyLoaded(String filename, Playlist playlist) {
        //
        // Notify the main thread that a playlist was loaded
        //
        if (playlist == null)
            return;

        Intent intent = new Intent();
        
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver that calls getCurrentPlaylist sees the newly loaded
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void notifyNotLoaded(String filename) {
        //
        // Notify the main thread that a playlist file was not loaded
        //
        Intent intent = new Intent();
        
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names why loading failed, for example STALE or NOT_FOUND.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name()); // status set by caller
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    private void notifyExpanded(String filename, Playlist playlist) {
        //
        // Notify the main thread that a playlist was expanded
        //
        Intent intent = new Intent();
        
        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No null check is made here; onHandleIntent calls this only with a non-null expanded
        // playlist.
        currentPlaylist = playlist;
        // No FILENAME extra is added, even though the filename is passed in.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        
        broadcastManager.sendBroadcast(intent);
    }
}
