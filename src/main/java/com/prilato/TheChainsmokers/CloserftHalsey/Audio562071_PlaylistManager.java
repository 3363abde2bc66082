/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time.
 * Loading, expanding and saving each set a status that is kept in memory and also written to
 * SharedPreferences, so the static helpers can check progress from any component without a service
 * instance. Load reads a playlist file, rejects it if too old, and keeps it as the static current
 * playlist. Expand rebuilds that current playlist with tracks from string-array resources and can
 * then save it. Save writes the current playlist to a file. Cancellation comes through
 * onStartCommand on the main thread and sets volatile fields that the worker thread checks between
 * steps.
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

public class Audio562071_PlaylistManager extends IntentService {

	/**
	 * Used for both the incoming actions and the outgoing broadcasts, while the extras below use
	 * their own key prefix.
	 */
	private static final String ACTION_PREFIX              = "com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.";
	private static final String PREFS_NAME                 = "com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager";

	private static final String LOAD_ACTION                = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION              = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION                = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION              = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_ACTION      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ERROR_ACTION                = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_STATUS               = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID          = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME             = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME";

	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is missing,
	 * LOAD falls back to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS    = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID         = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The in-memory copy of the status. setStatus also persists it, and the error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status                = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set abortReason on
	 * this object while onHandleIntent is using it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Set only in onStartCommand and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio562071_PlaylistManager() {
		super("Audio562071_PlaylistManager");
	}

	/**
	 * Returns null on cancellation, failure, staleness or a missing file. STALE, NOT_FOUND and
	 * ERROR_LOADING are stored here; cancellation leaves the LOADING status set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {

		// Stored in the field before reading so that a cancel or destroy arriving meanwhile can
		// abort this read.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		try {
			// Taken before the read so the time spent reading is not counted toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			if (playlistFile.isCancelled()) {
				return null;
			}
			if (playlistFile.hasFailed()) {
				// error occurred
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// With maxPlaylistAge at one day (86,400,000 ms) and a timestamp two days old, the age
			// is 172,800,000, so the result is STALE. A timestamp in the future gives a negative
			// age and is also STALE.
			long playlistAge = now - playlistFile.timestamp;
			if (maxPlaylistAge > 0) {
				if ((playlistAge < 0) || (playlistAge > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}

			Playlist playlist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told here, before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get NOT_FOUND instead of ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(newStatus);

		return null;    // playlist wasn't loaded
	}

	/**
	 * Reads the persisted status, so it works without a running service and returns UNKNOWN if no
	 * status has been stored. valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}





	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null filename, or no playlist, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the file alone, so an ongoing write is not
		// aborted when the service stops.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile == null) {
			return;
		}

		try {

			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the preferences in step. Every status change must go through here, or
	 * readStatus callers will see an old value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}

/*******************************
 *
 * Intent launch methods
 *
 *******************************/

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio562071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age means a file loaded through this intent is never rejected as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


/*******************************
 *
 * Preference handling methods
 *
 *******************************/

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was set just before, so receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


/*******************************
 *
 * Service lifecycle methods
 *
 *******************************/

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method depends on this manager, so they work only after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Aborts a read or write still in progress, except while saving. The builder is cancelled
		// only if it is pending or running.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile.isReading() || playlistFile.isWriting())) {
			playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD_ACTION.equals(action)) {

			// Set before the filename is checked, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

			// A cancelled load returns null from loadPlaylist without setting a status, so
			// CANCELLED_LOADING is set here. It also overrides any status loadPlaylist did set.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
					|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {

				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Updated before the broadcast so receivers that call getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}

			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist stored, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}

		} else if (EXPAND_ACTION.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on the current playlist, so a load or setCurrentPlaylist must come
			// first. Otherwise the result is ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// All four array ids must be supplied. Each defaults to 0 and is passed straight to
			// getStringArray.
			int playlistFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int playlistTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int playlistDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int playlistTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the extra asks for saving and the filename is not empty. A null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean savePlaylist = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so that cancel in onStartCommand or onDestroy can reach
					// it. The new playlist keeps the id, name and metadata of the current one and
					// gets its tracks from the four parallel resource arrays.
					playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist
							.name);
					if (playlistBuilder != null) {
						String[] filenames = resources.getStringArray(playlistFilesArrayResId);
						String[] titles = resources.getStringArray(playlistTitlesArrayResId);
						String[] descriptions = resources.getStringArray(
								playlistDescriptionsArrayResId);
						String[] trackTypes = resources.getStringArray(
								playlistTrackTypesArrayResId);
						playlistBuilder.description = playlist.description;
						playlistBuilder.category = playlist.category;
						playlistBuilder.author = playlist.author;
						playlistBuilder.artwork = playlist.artwork;
						expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions,
								trackTypes)
								.build();
					}
				}
			}

			// If the builder was cancelled during build, CANCELLED_EXPANDING is reported, even if
			// a playlist was produced.
			if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {

				// Order matters: EXPANDED is set, AudioService is notified, the current playlist
				// is replaced and broadcast, and only then does the optional save change the
				// status to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				if (savePlaylist) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (SAVE_ACTION.equals(action)) {

			setStatus(PlaylistStatus.SAVING);


			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist sets SAVING again and handles a null current playlist or filename.
			savePlaylist(currentPlaylist, filename);

		} else if (CANCEL_ACTION.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
