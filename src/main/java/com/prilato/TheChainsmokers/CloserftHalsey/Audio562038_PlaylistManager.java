/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread as they arrive. Each request updates a status
 * that is kept both in a volatile field and in private shared preferences, so static helpers such
 * as isLoading can query it from other components without a service instance. Results go out as
 * local broadcasts, and load and expand results are also handed to AudioService. The static
 * currentPlaylist links the actions: a load sets it, an expand reads and replaces it, and a save
 * writes it out.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio562038_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is visible to the static getter and setter;
	 * LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * error broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file operation in progress so onStartCommand and onDestroy can mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Holds the last expand builder; onStartCommand and onDestroy cancel it, and a load also
	 * checks it for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL action in onStartCommand; the worker checks it between steps.
	 */
	private volatile boolean cancelRequested;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@link IntentService}.
	 */
	public Audio562038_PlaylistManager() {
		// IntentService gives this name to the worker thread that runs onHandleIntent.
		super("Audio562038_PlaylistManager");
	}

	/**
	 * @param context
	 * @param filename
	 * @return An {@link Intent} for calling loadPlaylist() and setting the
	 *         filename extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.LOAD",
				null, context, Audio562038_PlaylistManager.class);
		intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey." + "PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey." + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Handles requests to load the playlist described by the method parameters.
	 * 
	 * @param filename
	 *            The name of the saved playlist file.
	 * @param maxAgeMillisecs
	 *            The maximum age of the playlist, in milliseconds, after which
	 *            it's considered to be too old. If this parameter is 0,
	 *            playlists are never considered too old.
	 * @return The {@link Playlist} loaded from storage.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// request.
				long currentTimeMillisecs = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// On cancel neither the status nor the playlist is set, so the status stays
				// LOADING until onHandleIntent reports CANCELLED_LOADING.
				if (playlistFile.isCancelled()) {
					// Do nothing if playlist file is canceled.
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check if the playlist is too old.
					long playlistAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
					// Example: with a one-day limit of 86,400,000 ms and a file written two hours
					// earlier, the age is 7,200,000 ms, so the playlist is FRESH. A timestamp in
					// the future gives a negative age and STALE, unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						// Load playlist from file.
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file yields null, which onHandleIntent reports as
						// PLAYLIST_NOT_LOADED with STALE in its status extra.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param context
	 * @return The last-written {@link PlaylistStatus} value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf needs the exact constant name; writeStatus stores name(), so values written
			// by setStatus read back unchanged.
			result = PlaylistStatus.valueOf(preferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * @return The prefix of this service's action and broadcast names.
	 */
	public static String getPrefix() {
		// Action and broadcast names start with this prefix; the extra keys use a different one
		// without the Audio562038 part.
		return "com.prilato.TheChainsmokers.CloserftHalsey." + "Audio562038.PlaylistManager.";
	}

	/**
	 * @param currentPlaylist
	 *            The {@link Playlist} to set current.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio562038_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the specified {@link Playlist} to storage.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param filename
	 *            The filename to use.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here keeps the success path away from the error report below; an
				// IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps two copies in step: the field serves broadcasts and onDestroy, and the stored value
	 * serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Broadcasts an {@link Intent} indicating a playlist save success.
	 * 
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent successfulSave = new Intent();
		successfulSave.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_SAVED");
		successfulSave.addCategory(Intent.CATEGORY_DEFAULT);
		successfulSave.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(successfulSave);
	}

	/**
	 * Stores the status under the given key in this service's preferences.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit returns only after the write to storage completes, and here that wait
				// falls on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an {@link Intent} indicating an error.
	 * 
	 * @param filename
	 *            The name of the file being loaded or saved.
	 * @param playlistId
	 *            The playlist ID of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorLoading = new Intent();
		errorLoading.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.ERROR");
		errorLoading.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field at send time, so callers set the failing status
		// first, as savePlaylist does with ERROR_SAVING.
		errorLoading.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorLoading.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorLoading.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorLoading);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 * @return true if playlist expanding is in-progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return true if playlist loading is in-progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand all
		// three queries return true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return true if playlist save is in-progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request is handled, because every broadcast goes through this
		// manager; onHandleIntent is only called after onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only reads and writes outside a save are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isReading() || playlistFile.isWriting()) {
				playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
				// One day is used only when the intent has no max-age extra,
				// and createLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three signals counts as a cancel, even when a playlist was
					// loaded; the result is then reported as an error broadcast with
					// CANCELLED_LOADING.
					if (cancelRequested
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
							playlistLoaded.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						Intent errorLoading = new Intent();
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
						errorLoading.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						errorLoading.addCategory(Intent.CATEGORY_DEFAULT);
						errorLoading.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS", status.name());
						errorLoading.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(errorLoading);
					}
				}
			} else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The static is copied once, so later replacements of currentPlaylist do not
				// affect this expand.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each of these four ids must name a string-array resource; the default 0 is
					// not a valid resource id.
					final int filesResId = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename still enables saving when
					// the flag is true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point stops the expand before anything is
					// built.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistBuilder != null) {
									// Get parameter arrays from the string array
									// resources.
									String[] filenames = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistBuilder.description = playlist.description;
									playlistBuilder.artwork = playlist.artwork;
									playlistBuilder.author = playlist.author;
									playlistBuilder.source = playlist.source;
									// Metadata is copied from the current playlist before
									// addTracks and build produce the expanded result.
									expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during the build takes priority over a built result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent, and only after that does the optional save
						// start.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						if (saveAfterExpanding) {
							// The save overwrites the status, so after a successful save it ends
							// as SAVED rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again when its inputs are valid and reports
				// ERROR_SAVING when currentPlaylist or the filename is missing.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before the intent is
		// queued for the worker, so a CANCEL reaches a load or expand that is already running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistFile != null) {
					playlistFile.abortReason = Playlist.PlaylistFile.AbortReason.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// onHandleIntent has no branch for the CANCEL action, so if the queued intent is
				// handled there it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
