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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

// The following are the three main things we're doing here:

// 1. Reading the playlist in the background
// 2. Filling in the tracks
// 3. Saving any changes done to a playlist.

public class Audio562043_PlaylistManager extends IntentService {

    // The following are the actions that we respond to:
    // Load, expand, save and cancel
    public static final String ACTION_LOAD =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.CANCEL";

    // The following are the broadcasts that we send out:
    // Loaded, not loaded, expanded, saved and error occurred.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.ERROR";

    // The following are extras that are used with the actions and
    // broadcasts above
    public static final String EXTRA_FILENAME =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // These are keys used with SharedPreferences to store status
    private static final String SHARED_PREF_NAME =
            "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager";
    /**
     * The status is stored under this key as the enum name, which readStatus turns back into a
     * value with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcaster;

    // Whether a cancel request was received
    private volatile boolean cancelled;

    // Status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The following are used during loading and saving to a file
    private volatile Playlist.PlaylistFile playlistFile;

    // The following is used during expansion
    private volatile Playlist.PlaylistBuilder expander;

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    public Audio562043_PlaylistManager() {
        super("Audio562043_PlaylistManager");
    }

    // Action prefix
    public static String getActionPrefix() {
        // Actions, broadcasts and the prefs name begin with this prefix. The extras use a shorter
        // prefix and do not.
        return "com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.";
    }

    // Creates and returns an intent to load a playlist from the
    // given filename.
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 accepts a saved playlist of any age. Without this extra, onHandleIntent
        // falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio562043_PlaylistManager.class);

        // Add extras
        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 means don't care about age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Saves playlist to destination
    private void savePlaylist(Playlist playlist, String destination) {

        // A null playlist, or a null or empty destination, skips writing and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && (destination != null && !"".equals(destination))) {

            // Let user know we've started saving
            setStatus(PlaylistStatus.SAVING);

            // Create the task
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;

            // Save it
            try {

                // An IOException from write skips the saved status and broadcast and falls through
                // to the error path below.
                playlistFile.write(this, destination);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(destination);
                // Returning here keeps the error status and broadcast below for failures only.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Signal that we were unable to save the playlist for whatever reason
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The status must be set first, since sendError copies the current status into
        // EXTRA_STATUS.
        sendError(destination, null);
    }

    // Load a playlist from filename
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Returns null when the read is cancelled, fails, throws, or the file is too old. A
        // cancelled or failed read leaves the status unchanged.
        Playlist result = null;

        //Create the task
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
            return result;

        // Read the playlist
        try {

            // Taking the time before reading keeps the read's own duration out of the age.
            long timestamp = System.currentTimeMillis();

            playlistFile.read(this, filename);

            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                long oldAge = timestamp - playlistFile.timestamp;
                // A max age of 0 or less accepts any file. Otherwise the age must lie between 0
                // and maxAge, so a timestamp in the future counts as stale. Example: maxAge
                // 86400000 and a file written 25 hours ago give an age of 90000000, which is
                // stale.
                if (maxAge <= 0 || (oldAge >= 0 && oldAge <= maxAge)) {

                    result = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);

                } else {

                    // Playlist is too old
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught first to get
            // NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    // Sends broadcast to let others know we're done saving
    private void sendPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    // Sets the status
    private void setStatus(PlaylistStatus status) {

        // Set status in this object and shared prefs
        this.status = status;
        // The field serves onDestroy and sendError. The shared prefs copy serves callers outside
        // the service.
        writeStatus(KEY_STATUS, status);
    }

    // Sends broadcast for error
    private void sendError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    // Read status
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Returns UNKNOWN when nothing has been stored yet. The stored value survives process
        // restarts, so it can be left over from a run that stopped mid-task.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // valueOf throws if the stored string is not an enum name. Only writeStatus writes this
        // key here.
        if (prefs != null && prefs.contains(KEY_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    // Call this to save status to a SharedPreferences object
    // This is useful because we can check if the service is
    // doing something even when the activity dies.
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Write the new settings and then commit the change
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it outlives the service instance and is shared with callers in the same
        // process.
        currentPlaylist = playlist;
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Whether we are expanding
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Whether we are loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Whether we are saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Grab the broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent works on the worker thread. This is how a
     * cancel reaches a task that is already running, and why those fields are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check if we're being cancelled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // onDestroy is probably coming, so put in a flag
            cancelled = true;

            // Cancel loading or saving if that is what we're doing
            if (playlistFile != null)
                playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;

            // Cancel expanding if that is what we're doing
            if (expander != null)
                expander.cancel();

            // Stopping the service also drops any requests still queued behind the current one.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reading and expanding are aborted here, but a save in progress is allowed to finish.
     */
    @Override
    public void onDestroy() {

        // Cancel loading or saving if that is what we're doing.
        // If we are saving, let it finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;

        // Cancel expanding if that is what we're doing
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    // Our entry point
    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles one request at a time on the worker thread. Each branch sets a status at its
        // start and ends by broadcasting success or an error.
        if (intent != null) {

            String action = intent.getAction();

            // Figure out which task
            if (ACTION_LOAD.equals(action)) {

                // Set status to show that we're loading
                setStatus(PlaylistStatus.LOADING);

                // Extract parameters from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is
                // absent. createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancelled, or being cancelled?
                    if (cancelled ||
                            ((playlistFile != null && playlistFile.isCancelled())
                                    || (expander != null && expander.isCancelled()))) {

                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else {

                        // Send broadcast to notify listeners of new current playlist
                        if (playlist != null) {

                            // Broadcast a message that we've finished loading
                            if (playlist != null) {

                                // Notify our listeners
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set this as the current playlist
                                currentPlaylist = playlist;

                                // Send info about the playlist we created
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // currentPlaylist is set before sending, so receivers calling
                                // getCurrentPlaylist get this playlist. The broadcast itself
                                // carries only the id and filename.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast a failure
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {

                    // Signal bad filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A missing or empty filename is reported as a load error without reading
                    // anything.
                    sendError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Flag that we've started expanding
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Get the current playlist
                Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {

                    // Kept so the error broadcasts below still name the playlist being expanded.
                    String currPlaylistId = currPlaylist.id;

                    // Get the filenames, titles, descriptions and track types
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids must be given. A missing one reads as 0, which is not
                    // a valid resource id, and getStringArray then throws.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    //Check if save after expanding enabled
                    String destination = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty destination. A null destination with the flag
                    // set still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            ("".equals(destination)) ? false
                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Were we cancelled?
                    if (cancelled) {

                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel that arrived before expansion started is caught here. One that
                        // arrives during addTracks is checked after building.
                        sendError(null, currPlaylist.id);
                        return;

                    } else {

                        // Expand it with the tracks from the resources
                        if (currPlaylist != null) {

                            Resources res = getResources();
                            if (res != null) {

                                expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.name);
                                if (expander != null) {

                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descrResId);
                                    String[] types = res.getStringArray(typeResId);

                                    // The builder takes only the id and name, so the remaining
                                    // metadata is copied over to keep it in the expanded playlist.
                                    expander.description = currPlaylist.description;
                                    expander.version = currPlaylist.version;
                                    expander.author = currPlaylist.author;
                                    expander.artwork = currPlaylist.artwork;
                                    playlist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Were we cancelled?
                    if (expander != null &&
                            (expander.isCancelled())) {

                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currPlaylistId);

                    } else if (playlist != null) {

                        // Finished expanding
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify our listeners
                        if (playlist != null) {

                            // Notify our listeners
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set this as the current playlist
                            currentPlaylist = playlist;

                            // Send the ID of the playlist we expanded
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Only the id is sent. Receivers get the expanded playlist through
                            // getCurrentPlaylist.
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Save file if save after expanding enabled
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, destination);
                        }
                    } else {

                        // Unable to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, currPlaylistId);
                    }
                } else {

                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There is no current playlist yet, so the error carries neither a filename
                    // nor an id.
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Flag that we've started saving
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to a file
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }
}
