/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by intents
 * whose actions are LOAD, EXPAND, SAVE and CANCEL. onHandleIntent dispatches each queued intent:
 * LOAD reads a playlist file through Playlist.PlaylistFile and may make it the current playlist,
 * EXPAND rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistBuilder, and SAVE writes the current playlist out. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers can query
 * progress without a service instance. Results go out as local broadcasts. CANCEL is intercepted
 * in onStartCommand on the main thread, which flags and aborts the running store or builder while
 * the worker is still busy.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562066_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because the worker thread writes it while onDestroy
     * on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand when a CANCEL arrives and never reset, so once set, every later
     * LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The builder and file of the current operation are kept in fields so the main thread can
     * cancel or abort them; they keep the last objects used after the operation ends.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Static, so the playlist outlives this service instance and is shared with package callers;
     * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio562066_PlaylistManager() {
        super("Audio562066_PlaylistManager");
    }

    /*package*/ static Intent createLoadIntent(Context context, String strFileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a readable file of any
        // age loads as FRESH; an intent without this extra gets the one-day default in
        // onHandleIntent instead.
        Intent retVal = new Intent(context, Audio562066_PlaylistManager.class);
        retVal.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.LOAD");
        retVal.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", strFileName);
        retVal.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return retVal;
    }

    private Playlist loadPlaylist(String strFileName, long nMaxAgeMillisecs) {
        Playlist retVal = null;

        // Assigning the field rather than a local lets onStartCommand and onDestroy set
        // abortReason on this store while read is still running.
        if ((playlistStore = new Playlist.PlaylistFile()) != null) {
            try {
                // The clock is sampled before read, so the age measures the file as of the
                // request, not after a slow read.
                long nStart = System.currentTimeMillis();

                playlistStore.read(this, strFileName);
                // If the open was cancelled, no status is set here and null is returned, so the
                // status stays LOADING and the caller checks for cancellation.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a file stamped 25 hours
                    // before nStart has an age of 90,000,000, which exceeds the limit, giving
                    // STALE and a null result; a timestamp later than nStart gives a negative age
                    // and is also STALE.
                    long nFileAge = nStart - playlistStore.timestamp;

                    if (nMaxAgeMillisecs > 0L && (nFileAge < 0L || nFileAge > nMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent makes it
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    /**
     * Reads the status persisted by putStatus, so it reflects the last value any instance wrote,
     * even after the service has stopped; with no stored key it returns UNKNOWN. valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            retVal = PlaylistStatus.valueOf(strStatus);
        }

        return retVal;
    }

    /**
     * Common to both the action names and the broadcast names used here, so receivers can match on
     * it; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.";
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String strFileName) {
        // A missing playlist or a null or empty name fails at once; the error broadcast still
        // carries the name when it is not null.
        if (playlist == null || strFileName == null || "".equals(strFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFileName, null);
            return;
        }
        // SAVING is set before the store exists and is written, so onDestroy leaves this write
        // running instead of aborting it.
        setStatus(PlaylistStatus.SAVING);
        if ((playlistStore =
                new Playlist.PlaylistFile(playlist)) == null)
            return;
        try {
            playlistStore.write(this, strFileName);

            // SAVED is set and broadcast only when write returns without throwing; an IOException
            // becomes ERROR_SAVING and an ERROR broadcast.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(strFileName);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFileName, null);
        }
    }

    /**
     * Updates the field and the preferences together so this instance and the static getters see
     * the same status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String strFileName) {
        Intent intent = new Intent();

        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", strFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String strKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(strKey, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the STATUS extra, so callers set the error status first;
     * the name and ID extras are added only when not null, so receivers must allow for their
     * absence.
     */
    private void broadcastError(String strFileName, String strPlaylistID) {
        Intent intent = new Intent();

        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name());
        if (strFileName != null)
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", strFileName);
        if (strPlaylistID != null)
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", strPlaylistID);

        broadcastManager.sendBroadcast(intent);
    }

    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Indicates whether the service is currently busy building the playlist */
    /*package*/ static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Indicates whether the service is currently busy loading or expanding the playlist */
    /*package*/ static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /** Indicates whether the service is currently busy saving or expanding the playlist */
    /*package*/ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write is aborted on destruction unless a save is in progress; a running or
        // pending builder is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isReading() || playlistStore.isWriting())) {
            playlistStore.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION_PREFIX = "com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.";

            String action = intent.getAction();

            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                // Status is persisted as LOADING first, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String strFileName = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long cMaxAgeMillisecsToTolerate = intent.getLongExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L /* last day */);

                if (strFileName == null || "".equals(strFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(strFileName, cMaxAgeMillisecsToTolerate);

                // Cancellation is checked before the result, so a flag raised during the read
                // reports CANCELLED_LOADING and the playlist is not made current, even when
                // loadPlaylist returned one.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(strFileName, null);
                }
                else if (playlist == null) {
                    // The STATUS extra holds STALE, NOT_FOUND or ERROR_LOADING.
                    intent = new Intent();

                    intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name());
                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", strFileName);

                    broadcastManager.sendBroadcast(intent);
                }
                else if (playlist != null) {
                    intent = new Intent();

                    intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes current only here, which is what later EXPAND
                    // and SAVE intents read.
                    setCurrentPlaylist(playlist);

                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", strFileName);
                    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(intent);
                }
            }
            else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                int nFilesResID;
                int nTitlesResID, nDescriptionResID, nTrackTypeResID;
                boolean fSave;
                String strFileName;
                Playlist playlist = null;
                String strPlaylistID = null;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works from the current playlist; with none set it fails with
                // ERROR_EXPANDING and an error broadcast carrying no ID.
                Playlist existingPlaylist = getCurrentPlaylist();

                if (existingPlaylist != null) {
                    strPlaylistID = existingPlaylist.id;

                    // Resource IDs default to 0 when an extra is missing.
                    nFilesResID = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", 0);
                    nTitlesResID = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", 0);
                    nDescriptionResID = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    nTrackTypeResID = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    strFileName = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
                    // Saving needs a name that is not empty and the flag set; a null name passes
                    // this test, so fSave can be true and savePlaylist then ends as ERROR_SAVING.
                    fSave = !"".equals(strFileName) && intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder keeps the existing ID and name and sits in the field so
                            // a CANCEL can reach it while addTracks runs.
                            playlistBuilder =
                                    new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] astrFiles = res.getStringArray(nFilesResID);
                                String[] astrTitles = res.getStringArray(nTitlesResID);
                                String[] astrDescriptions = res.getStringArray(nDescriptionResID);
                                String[] astrTrackTypes = res.getStringArray(nTrackTypeResID);

                                // Source, options, category and extras are carried over from the
                                // existing playlist; only the tracks come from the resources.
                                playlistBuilder.source = existingPlaylist.source;
                                playlistBuilder.options = existingPlaylist.options;
                                playlistBuilder.category = existingPlaylist.category;
                                playlistBuilder.extras = existingPlaylist.extras;

                                playlist = playlistBuilder.addTracks(astrFiles, astrTitles,
                                        astrDescriptions, astrTrackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A builder cancelled during addTracks reports CANCELLED_EXPANDING even if build
                // returned a playlist; a null playlist without cancellation, as when getResources
                // returns null, gives ERROR_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, strPlaylistID);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the expanded playlist replaces the current
                    // one and PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        intent = new Intent();

                        intent.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(intent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the persisted status moves on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (fSave)
                        savePlaylist(playlist, strFileName);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, strPlaylistID);
                }
            }
            else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                // SAVE writes whatever playlist is current; a null current playlist or file name
                // ends as ERROR_SAVING in savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String strFileName = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, strFileName);
            }
            else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // IntentService calls onStartCommand on the main thread before queuing, so a CANCEL
            // takes effect while the worker is still inside an earlier LOAD or EXPAND rather than
            // waiting its turn.
            if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562066.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // stopSelf leads to onDestroy, which also aborts any store and builder still
                // running.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
