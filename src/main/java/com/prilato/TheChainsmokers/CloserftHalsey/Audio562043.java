/*
 * Runs a music-list screen. It builds or loads a playlist of tracks from resource arrays, shows it
 * in a RecyclerView, and drives a bound AudioService for playback and a bound AudioCacheService
 * for downloads. Loading, expanding and saving the playlist go to Audio562043_PlaylistManager as
 * service intents, and its results come back as local broadcasts that replace the playlist field
 * and hand it to the player. Player broadcasts update the control bar only while the service is
 * playing this screen's playlist. A background CacheSyncTask brings cache entries in line with
 * files on disk whenever the cache connects or reports a change. Services and receivers are
 * attached in onStart and released in onStop, so code that uses audioService or cacheService must
 * cope with null.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio562043 extends AndromoActivity implements View.OnClickListener,
                                                                     TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance of the screen; isParentReachable queries it with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  // ringtone
  private boolean ringtoneEnabled      = true;
  /**
   * These flags, with ringtoneEnabled, control both whether onCreateTrackContextMenu adds an entry
   * and whether onContextItemSelected acts on it. A disabled entry does nothing even if a menu
   * item with its group id arrives.
   */
  private boolean notificationEnabled  = true;
  private boolean alarmEnabled         = true;
  private boolean shareMenuEnabled     = true;
  /**
   * Controls only the toolbar share action; shareMenuEnabled controls the per-track share entry.
   */
  private boolean shareActionEnabled   = true;
  /**
   * When false, onCreateOptionsMenu removes the refresh item. It is set only for playlists that
   * Playlist.isExpandable reports, and it is kept across rotation in the saved state.
   */
  private boolean needRefreshAction;
   // internal
  private static final int SET_RINGTONE_PERMISSIONS_REQUEST       = 1;
  /**
   * The three request codes serve twice: as runtime-permission request codes and as the
   * pendingType value that onActivityResult passes back into setAsSound. They must stay distinct
   * from each other and from WRITE_SETTINGS.
   */
  private static final int NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
  private static final int ALARM_SOUND_PERMISSIONS_REQUEST        = 3;
  /**
   * Request code for the system write-settings screen. Its result arrives in onActivityResult, not
   * in onRequestPermissionsResult.
   */
  private static final int WRITE_SETTINGS                          = 50;

  /**
   * One file name is shared by the load, save and expand requests and by the load intent packed
   * into download-and-play, so all of them read and write the same saved playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio562043_playlist.json";

  /**
   * Registered in onStart for the ringtone service's success and error actions. Handling either
   * action leaves the screen as it is.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    //
    // BroadcastReceiver methods
    //

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET".equals(action))
      {

      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR".equals(action))
      {

      }
    }
  }
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Receives results from the playlist manager service. LOADED and EXPANDED both adopt the
   * manager's current playlist. NOT_LOADED falls back to expanding from resources. ERROR with
   * ERROR_EXPANDING only clears the refresh spinner. The action strings must match the filter
   * built in onStart.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    //
    // BroadcastReceiver methods
    //

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist playlist, loadedPlaylist;
        boolean resetService;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Work out resetService before the playlist field is replaced on the next lines, because
        // isSameAs() must compare the service's playlist against the old field. The service is
        // re-pointed only if it had no playlist or was already running ours, so a playlist from
        // another screen is never overwritten.
        resetService = (audioService != null && (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().isSameAs(Audio562043.this.playlist)));
        // The modes are read before the field changes, so the loaded playlist takes the modes in
        // effect now instead of whatever was stored with it.
        repeatMode = currentRepeatMode();
        shuffleMode = currentShuffleMode();
        // Null here means the manager has nothing to hand over, and nothing on screen changes.
        loadedPlaylist = Audio562043_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = Audio562043.this.playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // applyPlaylist runs after the field is replaced, so its matches check compares the
          // service's running playlist with the loaded one.
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());
          // Writes the adopted playlist, now carrying the current modes, back through the manager.
          savePlaylist();

          if (resetService)
          {
            // Each time this class gives the service a playlist, it also sets trackIndex to 0.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          // Redraws the controls for the new playlist. The blinker restarts only if the service is
          // paused on this same playlist.
          refreshPlayerView();
          if (audioService != null)
          {
            if (isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
              if (titleBlinker != null)
              {
                titleBlinker.start();
              }
            }
          }
        }
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved copy was usable, so the playlist is rebuilt from the resource arrays.
        // expandPlaylist also shows the refresh spinner, which the EXPANDED or ERROR branch
        // clears.
        expandPlaylist();
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        Playlist playlist, loadedPlaylist;
        boolean resetService;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        // Decided against the old field before it is replaced, as in the loaded branch. Unlike
        // that branch, this one neither saves nor redraws the player view, and it clears the
        // spinner even when no playlist was handed over.
        resetService = (audioService != null && (audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().isSameAs(Audio562043.this.playlist)));
        repeatMode = currentRepeatMode();
        shuffleMode = currentShuffleMode();
        loadedPlaylist = Audio562043_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = Audio562043.this.playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          if (resetService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        stopRefreshing();
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {

      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
        // IllegalArgumentException. Statuses other than ERROR_EXPANDING are ignored.
        String status = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_EXPANDING:
            {
              stopRefreshing();
              break;
            }
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Walks the playlist off the UI thread and brings each cache entry's downloaded flag and status
   * in line with the files on disk and with what the player is doing. The audio field must be set
   * before execute(). doInBackground returns a Boolean that tells onPostExecute whether the list
   * needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Owning activity, assigned by each creator right after construction and read from the
     * background thread.
     */
    Audio562043 audio;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Set whenever an entry is changed, so the list is redrawn only when something actually
      // moved.
      boolean changed = false;

      if (audio.playlist != null && audio.cacheService != null)
      {
        // Both preferences are read once per run, so a change during the walk takes effect on the
        // next sync.
        boolean usingAnyStorage = CachePrefs.isStorageAvailable();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        int size;

        if (audio.audioService != null)
        {
          // usingQueue tells whether the service is working through this same playlist. Only then
          // can an entry be the player's current item; otherwise currentItem is AudioItem.empty().
          boolean usingQueue = audio.playlist.isSameAs(audio.audioService.getPlaylist());
          AudioItem currentItem = (usingQueue ? audio.audioService.getCurrentItem() : AudioItem.empty());

          size = audio.playlist.size();
          // The loop checks isCancelled on every pass, so cancel(true) from onStop ends the walk
          // between items.
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;
              boolean sameItem = item.isSameAs(currentItem);

              if (audio.cacheService.hasEntry(itemUri))
              {
                CacheItem cacheItem = audio.cacheService.getCacheItem(itemUri);
                boolean downloadedFlag = cacheItem.downloaded;

                if (downloadedFlag)
                {
                  // This file is marked downloaded but may not be any more
                  if (!(usingAnyStorage && isCached(cacheItem.fileName)))
                  {
                    // checks both the file exists and that using external cache is enabled
                    audio.cacheService.setDownloadedFlag(itemUri, false);
                    changed = true;
                  }
                }
                else
                {
                  // This file is marked not downloaded but may be downloaded or queued
                  if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                  {
                    // checks both the file exists and that using external cache is enabled
                    if (usingAnyStorage && isCached(cacheItem.fileName))
                    {
                      audio.cacheService.setDownloadedFlag(itemUri, true);
                    }
                    else
                    {
                      audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                    }
                    changed = true;
                  }
                }

                // Handle caches that are marked as playing but may not be playing anymore
                CacheItem.CacheItemStatus status = cacheItem.status;
                // With auto-download on, a QUEUED item is handed to downloadFile only if it is
                // downloadable and not live. This branch leaves changed as it is.
                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLive())
                  {
                    audio.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                          status == CacheItem.CacheItemStatus.STREAMING) &&
                         (!usingQueue || !sameItem))
                {
                  audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }

              // This runs after the reconciliation above and even when the item has no cache entry
              // yet. The current item therefore ends as STREAMING, PLAYING or PAUSED whenever the
              // player is in that state, whatever the earlier steps wrote.
              if (usingQueue && sameItem)
              {
                // Handle the current item if playing or paused
                if (audio.audioService.isPlaying())
                {
                  if (audio.audioService.isStreaming())
                  {
                    audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STREAMING);
                  }
                  else
                  {
                    audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PLAYING);
                  }
                  changed = true;
                }
                else if (audio.audioService.isPaused())
                {
                  audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a connected player, only the downloaded flag is reconciled and play statuses
          // are not touched.
          size = audio.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = audio.playlist.getItem(i);
            if (item != null)
            {
              String itemUri = item.uri;

              if (audio.cacheService.hasEntry(itemUri))
              {
                CacheItem cacheItem = audio.cacheService.getCacheItem(itemUri);

                if (cacheItem.downloaded)
                {
                  if (!(usingAnyStorage && isCached(cacheItem.fileName)))
                  {
                    audio.cacheService.setDownloadedFlag(itemUri, false);
                    changed = true;
                  }
                }
                else
                {
                  if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                  {
                    if (usingAnyStorage && isCached(cacheItem.fileName))
                    {
                      audio.cacheService.setDownloadedFlag(itemUri, true);
                    }
                    else
                    {
                      audio.cacheService.setStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (audio.playlist != null)
      {
        if (audio.cacheService == null)
        {
          //cache is not bound
        }
      }

      return(changed);
    }

    /**
     * True only for a non-null, non-zero-length name whose path, as resolved by the cache service,
     * exists as a file. Without a cache service it is false.
     */
    private boolean isCached(String path)
    {
      boolean isCached = false;

      if (audio.cacheService != null)
      {
        isCached = (path != null && path.length() > 0 && new File(audio.cacheService.getCachedFilePath(path)).exists());
      }

      return(isCached);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object resultObj)
    {
      // Runs on the UI thread. The cast relies on doInBackground returning a Boolean on every
      // path.
      Boolean changed = (Boolean)resultObj;

      // A cancelled run, or one that changed nothing, skips the redraw.
      if (!isCancelled() && changed)
      {
        // Refresh the list to make sure all changes are reflected
        RecyclerView rv = audio.recyclerView;
        if (rv != null)
        {
          RecyclerView.Adapter adapter = rv.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Mirrors the player's broadcasts into the control bar and the list. Every broadcast is dropped
   * unless isPlayingThisPlaylist() holds, so a session started from another playlist never updates
   * this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    //
    // BroadcastReceiver methods
    //

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist())
      {
        // not our playlist
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action))
      {
        String strState = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");

        // The STATE extra must be present and name a PlaybackState constant; otherwise valueOf
        // throws.
        switch (AudioService.PlaybackState.valueOf(strState))
        {
          // Shows the play button and starts the blinker on the current-time view; the Playing,
          // Preparing and Stopped cases stop it again.
          case Paused:
          {
            updatePlayButtons(false);
            if (titleBlinker != null)
            {
              titleBlinker.start();
            }
            break;
          }
          case Playing:
          {
            refreshPlayerView();
            updatePlayButtons(true);
            stopTitleBlink();
            break;
          }
          // updatePlayButtons(true) shows pause while the next track prepares, and the bar is
          // reset to zero before any position arrives.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTitleBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Stopped:
          {
            // The seek bar is looked up again because onStop clears the field.
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            updatePlayButtons(false);
            stopTitleBlink();

            // Clears the title unless it was never set or already shows the no_track text, so a
            // stopped player does not keep showing the last track's name.
            if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          }
          default:
          {
            break;
          }
        }

        // recyclerView is used without a null check; onCreate assigns it before onStart registers
        // this receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing extra moves the bar and the time label to 0.
          int position = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String track = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");
        // Example: an empty or missing text becomes the no_track string. A non-empty text while
        // the service is stopped becomes "", unless the title is unset or shows no_track, in which
        // case the text is kept.
        if (track == null || track.length() == 0)
        {
          track = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
          {
            track = "";
          }
        }
        setTrackTitle(track);
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED".equals(action))
      {

      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action))
      {
        // Error text replaces the title only when the extra is present.
        String error = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
        if (error != null)
        {
          setTrackTitle(error);
        }
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Any cache broadcast in the filter built in onStart lands here; the action is not inspected.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    //
    // BroadcastReceiver methods
    //

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A new sync starts only when there is no task or the last one has FINISHED, so a burst of
      // broadcasts runs at most one sync at a time. Broadcasts that arrive during a run get only
      // the redraw below.
      if (cacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
      {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = Audio562043.this;
        cacheSyncTask.execute();
      }
      RecyclerView.Adapter adapter = (recyclerView != null ? recyclerView.getAdapter() : null);
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Value from AppInfo.getNameResId, passed to AppInfo.getAppName for the share fallback text. It
   * is -1 until onCreate sets it.
   */
  int sourceId = -1;

  // Bundle data
  private String statusText;

  // Member data
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  /**
   * True when the tracks come through the playlist manager. onRestart and onStop use it to decide
   * whether to reload or save the playlist file, and it is kept in the saved state.
   */
  private boolean playlistExpandable;
  private LocalBroadcastManager localBroadcast;
  // external storage indicator for selection set as
  private int pendingType  = -1;
  /**
   * pendingType and pendingIndex hold a ringtone, notification or alarm request while a permission
   * prompt or the settings screen is open. A value of -1 in either means nothing is pending, and
   * the paths that end a request reset both to -1.
   */
  private int pendingIndex = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retaining;
  /**
   * One-shot request to start track 0. It is true only on a fresh launch that was not opened from
   * a notification, and refreshList or onServiceConnected uses it, whichever first has both a
   * playlist and a service.
   */
  private boolean shouldAutoPlay;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes priority
   * over shouldAutoPlay and is cleared after one attempt.
   */
  private int autoPlayTrack = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private CacheSyncTask cacheSyncTask;
  /**
   * bound becomes true only in onServiceConnected, while starting marks a bind that was requested
   * but has not connected yet. onStart checks both so it never binds twice, and onStop unbinds if
   * either is set.
   */
  private boolean bound = false;
  /**
   * Holds the value bindService returned, so it is true as soon as the bind is accepted, before
   * the connection arrives.
   */
  private boolean cacheBound;
  /**
   * True while the track-info dialog is meant to be visible. It is saved across rotation and
   * cleared by the dialog's OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog, captured on save and reapplied when the dialog is prepared.
   */
  int trackInfoScrollY;
  /**
   * Null until cacheConnection connects and again after onStop unbinds. Handlers then fall back to
   * starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;

  // layout specific
  protected RecyclerView recyclerView;
  /**
   * Also read by saveListPosition and restoreListPosition to store and restore the first visible
   * row.
   */
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;

  // temporary data
  private int toolbarColor;
  /**
   * Initial colours used until applyTheme recomputes them; applyTheme keeps the accent as is when
   * no colour is passed and the toolbar theme attribute is missing.
   */
  private int accentColor = 0xDFFFFFFF;
  private int dimColor    = 0xDFFFFFFF;

  /**
   * Reused by showToast so quick repeated taps replace the text instead of stacking toasts.
   */
  private Toast toast = null;
  /**
   * Paired with bound; see the note on bound.
   */
  private boolean starting = false;
  /**
   * Fields for the track-info dialog, filled by setTrackInfo and kept in the saved state so the
   * dialog can be rebuilt after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Non-null means a lookup is in progress, which makes onCreate
   * reload the playlist with a maxAge of 0.
   */
  AudioItem trackInfoItem;
  private View trackInfoView;
  /**
   * The refresh menu item. It is null before the options menu exists or when the menu removed it.
   */
  private MenuItem refreshItem;
  /**
   * Set when startRefreshing runs before refreshItem exists, so onCreateOptionsMenu can start the
   * spinner once the item appears. It is kept in the saved state.
   */
  private boolean progressPending;
  /**
   * The running lookup, kept so the spinner's cancel handler and onDestroy can cancel it.
   */
  TrackInfoTaskHolder infoTask;
  /**
   * URL whose page lookup is treated as failed; isNewHtml skips a lookup for exactly this URL.
   * volatile makes a write from any thread visible to readers.
   */
  volatile String lastBadHtml;

  /**
   * Named preferences file for the shuffle and repeat modes. The list position uses getPreferences
   * instead, a separate activity-private file.
   */
  private static final String PREFERENCES_NAME = "com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity";

  private boolean titleBlinkVisible = false;

  /**
   * Each run flips the current-time view between visible and invisible, which gives the paused
   * blink; stopTitleBlink leaves the view visible.
   */
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Created on the thread that builds the activity, so the runnables it posts run on that thread's
   * looper.
   */
  private final Handler handler = new Handler();

  /**
   * Updates the bar once from the player and reposts itself after 1000 ms while the player is
   * playing. Once playback stops the chain ends, and refreshPlayerView starts a new one.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null && seekBar != null)
      {
        int position = audioService.getPosition();

        // -1 means no position is known, so the label shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };

  /**
   * Builds "audio_event" from the lower-cased prefix and a fixed suffix.
   */
  private static String eventName()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Audio".toLowerCase());
    sb.append("_event");
    return(sb.toString());
  }

  /**
   * Builds the share text. Example: title T, artist R, year Y, no album gives "T (R, Y)". With no
   * album, artist or year it is just T. A stream also gets its uri appended after a space. With no
   * title the uri is used alone. A non-empty result is wrapped in the listening_to string; an empty
   * one is returned as "".
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear)
        {
          description = title + " (";

          // Example: album A and year Y with no artist gives "T (A, Y)"; only a year gives "T
          // (Y)".
          if (hasAlbum)
          {
            description += album;
            if (hasArtist)
            {
              description += ", " + artist;
            }
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasArtist)
          {
            description += artist;
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasYear)
          {
            description += year;
          }

          description += ")";
        }
        else
        {
          description = title;
        }
        if (item.hasShareableUrl())
        {
          if (description.length() > 0)
          {
            description += " ";
          }
          description += item.uri;
        }
      }
      else
      {
        String uri = item.uri;

        if (uri != null && uri.length() > 0)
        {
          description = item.uri;
        }
      }
    }

    return(description.length() > 0 ? getString(R.string.listening_to, description) : "");
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before playTrack is
   * called.
   */
  @Override
  public void onTrackClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrack(position);
      Analytics.logEvent("Audio", "Play", "Audio562043");
  }

  /**
   * The group ids added here (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19
   * downloads) are the switch cases in onContextItemSelected, and the item id carries the list
   * position. Change both places together.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // A stale or out-of-range position gives no menu at all.
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);

      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      if (item.isDownloadable())
      {
        // Without a bound cache, the menu is chosen from CacheItem.empty()'s status and flag.
        CacheItem cacheItem = (cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty());

        // Example: a QUEUED or DOWNLOADING file offers only cancel. A file not yet downloaded
        // offers download-and-play, download and play. A downloaded file offers play, pause, stop,
        // restart and delete.
        if (cacheItem.status == CacheItem.CacheItemStatus.QUEUED || cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING)
        {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (!cacheItem.downloaded)
        {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
          menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        else
        {
          menu.add(15, position, 0, R.string.audio_context_menu_play);
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          menu.add(18, position, 0, R.string.audio_context_menu_restart);
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The sound and share entries are added even for a null item, so their handlers check the
    // position against the playlist again. The ringtone entry also needs a phone.
    if (ringtoneEnabled && hasTelephony())
    {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled)
    {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled)
    {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled)
    {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio562043_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return("Audio");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return(false);
  }

  /**
   * The string array lists the class names that count as this activity's parent.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return(getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isDetailActivity()
  {
    return(false);
  }

  @Override
  protected boolean isParentReachable()
  {
    // The shared checker answers for this activity with the "material" key.
    return(parentChecker.isReachable(this, "material"));
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return(true);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Returning from the system write-settings screen: if the right is now held and a request is
    // pending, setAsSound resumes it with the saved type and position; otherwise the pending
    // request is dropped. All request codes still reach the superclass.
    switch (requestCode)
    {
      case WRITE_SETTINGS:
      {
        if (canWriteSettings())
        {
          if (pendingType != -1 && pendingIndex != -1)
          {
            setAsSound(pendingType, pendingIndex);
          }
        }
        else
        {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      Intent intent;

      if (id == R.id.play)
      {
        // Play always hands this screen's playlist to the service first, so pressing play takes
        // over a session that another playlist started.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts from the playlist's current index, or 0 when there is no playlist.
          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
          startService(intent);
          Analytics.logEvent("Audio", "Play", "Audio562043");
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service runs this playlist, prev is forwarded to it. Otherwise only the local
        // cursor moves and the list is redrawn to mark the new current row.
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();

            // refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        // Same split as prev; the local advance is marked MANUAL.
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.Advance.MANUAL);

            // refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two modes; any mode other than SEQUENTIAL counts as shuffle on.
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = currentRepeatMode();

        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The group id selects the action and the item id carries the list position set in
    // onCreateTrackContextMenu. An item id of -1 goes to the superclass untouched, and unknown
    // groups fall to default, which reports them unhandled.
    boolean handled = false;
    int groupId = item.getGroupId();
    int position = item.getItemId();

    if (position == -1)
    {
      return(super.onContextItemSelected(item));
    }

    handled = true;
    switch (groupId)
    {
      case 1: // SET RINGTONE
      {
        if (!ringtoneEnabled)
        {
          break;
        }
        // Below API 23 canWriteSettings is always true, so the request goes straight to
        // setAsSound. Otherwise the user is first sent to the system screen, and the request
        // resumes in onActivityResult.
        if (canWriteSettings())
        {
          setAsSound(SET_RINGTONE_PERMISSIONS_REQUEST, position);
        }
        else
        {
          requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST, position);
        }
        break;
      }
      case 2: // SET NOTIFICATION SOUND
      {
        if (!notificationEnabled)
        {
          break;
        }
        if (canWriteSettings())
        {
          setAsSound(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
        }
        else
        {
          requestWriteSettings(NOTIFICATION_SOUND_PERMISSIONS_REQUEST, position);
        }
        break;
      }
      case 3: // SET ALARM SOUND
      {
        if (!alarmEnabled)
        {
          break;
        }
        if (canWriteSettings())
        {
          setAsSound(ALARM_SOUND_PERMISSIONS_REQUEST, position);
        }
        else
        {
          requestWriteSettings(ALARM_SOUND_PERMISSIONS_REQUEST, position);
        }
        break;
      }

      case 4: // SHARE
      {
        if (!shareMenuEnabled)
        {
          break;
        }
        Intent intent = null;

        if (playlist != null)
        {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null)
          {
            String message = describeItem(selectedItem);

            // describeItem returns "" when the item has neither title nor uri; the app name then
            // fills the listening_to text.
            if (message.length() == 0)
            {
              String source = AppInfo.getAppName(this, sourceId);

              message = getString(R.string.listening_to, source);
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
        {
          startActivity(intent);
        }
        break;
      }

      case 6: // TRACK INFO
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null)
          {
            trackInfoItem = item2;
            // Dialog 3 is the spinner; onPrepareDialog starts the lookup for trackInfoItem.
            showDialog(3);
          }
        }
        break;
      }

      case 11: // DOWNLOAD AND PLAY
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
          {
            // Two separate ids from IdGenerator keep the play and load PendingIntents distinct,
            // because the system shares PendingIntents that have the same request code and an
            // equivalent intent.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = item2.title;
            Intent intent;

            // The PLAY intent is not started now. It is wrapped in a PendingIntent for the cache
            // service to fire after the download, together with a PendingIntent that reloads this
            // screen's playlist file.
            intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", position);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX", Audio562043_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
            }
            Intent loadIntent = Audio562043_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
            if (pendingIntent != null)
            {
              // With a bound cache the download starts directly; otherwise the same request goes
              // to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
              if (cacheService != null)
              {
                cacheService.download(item2.uri, false, true, pendingIntent);
              }
              else
              {
                intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item2.uri);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);
                intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", pendingIntent);
                // let the service handle this and start playing once the file is downloaded
                startService(intent);
              }
              Analytics.logEvent("Audio", "Play", "Audio562043");
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case 12: // DOWNLOAD ONLY
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null && item2.isDownloadable() && !item2.type.isLive())
          {
            Intent intent;

            // Same bound-or-intent split as download-and-play, with AUTOPLAY false so nothing
            // plays when the download finishes.
            if (cacheService == null)
            {
              intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item2.uri);
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
              // let the service handle this
              startService(intent);
            }
            else
            {
              cacheService.downloadFile(item2.uri);
            }
          }
        }
        break;
      }

      case 13: // CANCEL DOWNLOAD
      {
        // Cancel needs the bound cache; without it the selection does nothing.
        if (playlist != null && cacheService != null)
        {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null)
          {
            cacheService.cancelDownload(item2.uri);
          }
        }
        break;
      }

      // Group 14 comes from the not-yet-downloaded menu and 15 from the downloaded one; both play
      // the same way.
      case 14:
      case 15: // PLAY
      {
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio562043");
        break;
      }

      case 16: // PAUSE
      {
        if (audioService != null && playlist != null)
        {
          // Pause acts only on the row that is the current track of the playlist the service is
          // running. Other rows do nothing.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            Intent intent;

            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      case 17: // STOP
      {
        if (audioService != null && playlist != null)
        {
          // Same current-row rule as pause.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            Intent intent;

            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }

      case 18:
      {
        // Restart: for the current row of the running playlist it seeks to 0 and, with a bound
        // cache, sets the track's cached file size to 0. Other rows only get the size reset, and
        // only with a bound cache. The list is redrawn only if one of these ran.
        if (audioService != null && playlist != null)
        {
          boolean shouldSync = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            shouldSync = true;
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setFileSize(playlist.getTrackUri(position), 0);
            }
          }
          else
          {
            if (cacheService != null)
            {
              shouldSync = true;
              cacheService.setFileSize(playlist.getTrackUri(position), 0);
            }
          }
          if (shouldSync)
          {
            // refresh the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19: // DELETE
      {
        if (playlist != null)
        {
          AudioItem item2 = playlist.getItem(position);

          if (item2 != null)
          {
            // Same bound-or-intent split as the downloads, using the DELETE action.
            if (cacheService == null)
            {
              Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", item2.uri);
              startService(intent);
            }
            else
            {
              cacheService.delete(item2.uri);
            }
          }
        }
        break;
      }

      default:
      {
        handled = false;
        break;
      }
    }

    // handled is false only for unknown groups. The known groups report true even when a guard
    // made them do nothing.
    return(handled || super.onContextItemSelected(item));
  }

  @Override
  public void onCreate(Bundle state)
  {
    super.onCreate(state);
    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio562043_activity_title);

    // Inflates the control bar into the stub; setInflatedId(View.NO_ID) lets the inflated layout
    // keep its own id, and the findViewById calls below then find the controls.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Each control is wired to this activity's onClick; missing views are skipped, so layouts
    // without some controls still work.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    View stopButton = findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // The list view must exist: it is used without a null check here and in several handlers.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sourceId == -1)
    {
      sourceId = AppInfo.getNameResId(this);
    }

    boolean gettingTrackInfo = false;
    if (state != null)
    {
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      lastBadHtml = state.getString("LastBad7Html");
      trackInfoItem = state.getParcelable("GettingTrackInfo");
      // A saved item means a lookup was running when the activity was recreated.
      if (trackInfoItem != null)
      {
        gettingTrackInfo = true;
      }
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

      statusText = state.getString("StatusText");
      // Restores the title at once so the bar is not blank before the player connects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = state.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent priorIntent = getIntent();
    if (priorIntent != null)
    {
      autoPlayTrack = priorIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = priorIntent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play happens only on a fresh start: not after rotation, when state is non-null, and not
    // when a notification reopened the screen.
    shouldAutoPlay = (state == null && !fromNotification);

    // If the manager is already busy, no new request is sent and its result arrives through
    // PlaylistManagerReceiver. The flags are recomputed only on a fresh start, because after
    // rotation they came from the saved state.
    if (Audio562043_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (state == null)
      {
        // Chained assignment: both flags take the same isExpandable result.
        playlistExpandable =
                  needRefreshAction = Playlist.isExpandable(this,
                                                         R.array.Audio562043_track_types,
                                                         R.array.Audio562043_track_files);
      }

      if (Audio562043_PlaylistManager.isExpanding(this))
      {
        // If the menu is not built yet, progressPending carries the spinner request to
        // onCreateOptionsMenu.
        startRefreshing();
      }
    }
    else
    {
      boolean hasTracks = Playlist.isExpandable(this,
                                             R.array.Audio562043_track_types,
                                             R.array.Audio562043_track_files);
      playlistExpandable = hasTracks;
      if (hasTracks)
      {
        long maxAge;

        needRefreshAction = true;
        // Try loading the playlist, and if that fails, then expand the playlist
        if (showingTrackInfo || gettingTrackInfo)
        {
          // Reload without an age limit while track info is involved
          maxAge = 0L;
        }
        else
        {
          // Example: 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, passed as the load's maximum
          // age.
          maxAge = 60 * 60 * 24 * 1000L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // A fixed track list is built synchronously, so the list shows at once without the
        // manager.
        Playlist.PlaylistBuilder builder;

        // Build the playlist from the track resources
        builder = new Playlist.PlaylistBuilder(this);
        // Keep the name, load mode and ownerClassName in step with the placeholder built in
        // expandPlaylist, so both paths produce playlists with the same identity.
        builder.name = "Audio562043/playlist_1";
        builder = builder.addTracks(this,
                                     R.array.Audio562043_track_files,
                                     R.array.Audio562043_track_titles,
                                     R.array.Audio562043_track_descriptions,
                                     R.array.Audio562043_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // delayed load will be signalled in onDelayedAdLoad()
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 makes applyTheme take the colour from the toolbar theme; onToolbarSwatchReady may call it
    // again later with a real colour.
    applyTheme(-1);
  }
  private int lastRotation = -1;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows the track info and dialog 3 is the spinner shown while the info is fetched;
    // other ids go to the superclass. Their content is filled in onPrepareDialog, which runs each
    // time they are shown.
    Dialog dialog;

    switch (id)
    {
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                                  .setView(trackInfoView)
                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                  {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                      // Clearing the flag keeps the dialog from reopening after
                                      // the next rotation.
                                      showingTrackInfo = false;
                                    }
                                  })
                                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                                  {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                      showingTrackInfo = false;
                                    }
                                  })
                                  .create();
        break;
      }
      case 3:
      {
        ProgressDialog pd = new ProgressDialog(this);

        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the spinner stops the lookup and forgets the item. removeDialog then
            // makes the next showDialog(3) build a fresh dialog.
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return(dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With the share action on, it is pinned to the toolbar with the share icon; otherwise the
    // item is removed.
    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for manager-backed playlists. Capturing it lets startRefreshing
    // attach the spinner, and a spinner requested before the menu existed is started now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        startRefreshing();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater to a three-argument overload in AndromoActivity.
    return(super.onCreateOptionsMenu(inflater, menu, true));
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // Cancels a running info lookup and drops the service reference; the binding was already
    // released in onStop.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    int id = item.getItemId();
    Intent intent;

    if (id == R.id.refresh)
    {
      // Saves the scroll position first so the rebuilt list reopens at the same row.
      saveListPosition();
      expandPlaylist();
      Analytics.logEvent("Audio", "Refresh", "Audio562043");
      handled = true;
    }
    else if (id == R.id.shuffle_mode_off)
    {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
    else if (id == R.id.shuffle_mode_on)
    {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
    else if (id == R.id.repeat_mode_off)
    {
      // Repeat choices apply only when a playlist exists.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_single)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if (id == R.id.repeat_mode_all)
    {
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    }
    else if (id == R.id.goto_current_track)
    {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    else if (id == R.id.share)
    {
      Intent intent2;
      String message = "";

      // Prefers what the service is playing: the listening_to text for its now-playing title,
      // unless that title is empty or the no_track text, then the current item's uri when it is
      // shareable. Example: title "Song" and a shareable uri u give the listening_to text for
      // "Song", a space, then u. Without a track in the service, the playlist's current item is
      // described instead.
      if (audioService != null && audioService.hasTrack())
      {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
        {
          message = getString(R.string.listening_to, title);
        }
        AudioItem item2 = audioService.getCurrentItem();
        if (item2 != null && item2.hasShareableUrl())
        {
          if (message.length() > 0)
          {
            message += " ";
          }
          message += item2.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        message = describeItem(playlist.getCurrentItem());
      }

      // Falls back to the app name, so the share text is never empty.
      if (message.length() == 0)
      {
        String source = AppInfo.getAppName(this, sourceId);

        message = getString(R.string.listening_to, source);
      }

      intent2 = new Intent(android.content.Intent.ACTION_SEND);
      intent2.setType("text/plain");
      intent2.putExtra(android.content.Intent.EXTRA_TEXT, message);
      startActivity(intent2);

      handled = true;
    }

    return(handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Saves the row on every pause so a later refreshList can scroll back to it.
    saveListPosition();

    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
      {
        // Filling is skipped when the dialog is not meant to be showing or its view was never
        // inflated.
        if (!showingTrackInfo || trackInfoView == null)
        {
          break;
        }

        TextView tv;

        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        // Each optional field hides its heading, divider and text together when empty, and
        // otherwise shows all three with the text. The same pattern repeats for album, year,
        // stream info and description.
        View avView = trackInfoView.findViewById(R.id.artist_heading);
        View avView2 = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0)
        {
          if (avView != null)
          {
            avView.setVisibility(View.GONE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.GONE);
          }
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }
        else
        {
          if (avView != null)
          {
            avView.setVisibility(View.VISIBLE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.VISIBLE);
          }
          if (tv != null)
          {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }

        avView = trackInfoView.findViewById(R.id.album_heading);
        avView2 = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
        {
          if (avView != null)
          {
            avView.setVisibility(View.GONE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.GONE);
          }
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }
        else
        {
          if (avView != null)
          {
            avView.setVisibility(View.VISIBLE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.VISIBLE);
          }
          if (tv != null)
          {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }

        avView = trackInfoView.findViewById(R.id.year_heading);
        avView2 = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0)
        {
          if (avView != null)
          {
            avView.setVisibility(View.GONE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.GONE);
          }
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }
        else
        {
          if (avView != null)
          {
            avView.setVisibility(View.VISIBLE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.VISIBLE);
          }
          if (tv != null)
          {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }

        avView = trackInfoView.findViewById(R.id.shoutcast_heading);
        avView2 = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
        {
          if (avView != null)
          {
            avView.setVisibility(View.GONE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.GONE);
          }
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }
        else
        {
          if (avView != null)
          {
            avView.setVisibility(View.VISIBLE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.VISIBLE);
          }
          if (tv != null)
          {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }

        avView = trackInfoView.findViewById(R.id.description_heading);
        avView2 = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0)
        {
          if (avView != null)
          {
            avView.setVisibility(View.GONE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.GONE);
          }
          if (tv != null)
          {
            tv.setVisibility(View.GONE);
          }
        }
        else
        {
          if (avView != null)
          {
            avView.setVisibility(View.VISIBLE);
          }
          if (avView2 != null)
          {
            avView2.setVisibility(View.VISIBLE);
          }
          if (tv != null)
          {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);

            // Posted so the scroll runs once the dialog's views have been laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;
      }
      case 3:
      {
        // Search for current track info
        AudioItem item = trackInfoItem;
        if (item == null)
        {
          Runnable r = new TrackInfoRunnable(this, AudioItem.empty());

          // Use this approach to get around dialog re-creation
          if (handler != null)
          {
            handler.post(r);
          }
          break;
        }
        // Live streams are looked up by URL with ArtworkLoadTask, unless the URL is the one
        // recorded as bad; then the dialog shows the item's own fields with an empty result.
        if (item.type.isLive())
        {
          // Try to get the track info for streams from the web
          String url = item.uri;

          if (isNewHtml(url))
          {
            trackInfoItem = item;
            ArtworkLoadTask task = new ArtworkLoadTask(new TrackResultListener(this, item));
            infoTask = task;
            task.execute(url);
          }
          else
          {
            showTrackInfo(item, LoadResult.empty());
          }
        }
        else
        {
          trackInfoItem = item;
          // Try to get the track info for anything else
          InfoListener resultReceiver = new InfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo result)
            {
              // A file that could not be read gives no info at all: close the spinner and say so.
              if (result == null)
              {
                resetTrackInfo();
                new InfoFailureRunnable(Audio562043.this).run();
              }
              else
              {
                new TrackInfoListener(Audio562043.this, item).onTrackInfo(result);
              }
            }
          };
          // Assets are read through an AssetFileDescriptor with the playlist folder as a prefix.
          // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
          // folder opens the uri as is. The break after execute skips the AudioInfoTask path
          // below.
          if (item.isAsset())
          {
            TrackInfoTask task = new TrackInfoTask(resultReceiver);
            infoTask = task;
            try
            {
              // Create an AssetFileDescriptor from an AssetManager and execute the task
              AssetFileDescriptor afd;
              String uri = item.uri;
              String folder = (playlist != null ? playlist.folder : null);
              String name = (folder == null || "".equals(folder)) ? uri : folder + "/" + uri;

              afd = getAssets().openFd(name);
              task.execute(afd);
              break;
            }
            catch (IOException e1)
            {
              // If the asset cannot be opened, the lookup state is cleared and a TrackInfoRunnable
              // for the item is posted instead.
              e1.printStackTrace();

              infoTask = null;
              trackInfoItem = null;
              Runnable r = new TrackInfoRunnable(this, item);
              // Use this approach to get around dialog re-creation
              if (handler != null)
              {
                handler.post(r);
              }
              break;
            }
          }
          // Anything that is neither live nor an asset goes to AudioInfoTask by uri.
          AudioInfoTask task = new AudioInfoTask(resultReceiver);
          infoTask = task;
          task.execute(item.uri);
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Ticks the submenu entries for the current modes each time the menu is shown. Any repeat mode
    // other than ONE_TRACK or ALL_TRACKS ticks the off entry.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null)
      {
        int id = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem itemToCheck = submenu.findItem(id);

        if (itemToCheck != null)
        {
          itemToCheck.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu submenu = repeatMenu.getSubMenu();

      if (submenu != null)
      {
        int id = R.id.repeat_mode_off;

        switch (currentRepeatMode())
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
        }

        MenuItem itemToCheck = submenu.findItem(id);

        if (itemToCheck != null)
        {
          itemToCheck.setChecked(true);
        }
      }
    }

    return(super.onPrepareOptionsMenu(menu));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // Maps each request code back to its sound type and applies it to pendingIndex only when the
    // first result is granted; an empty result counts as denied. Other codes go to the superclass.
    switch (requestCode)
    {
      case SET_RINGTONE_PERMISSIONS_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_SOUND_PERMISSIONS_REQUEST:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the outcome.
    pendingType = pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Coming back to the screen refreshes a manager-backed playlist from the last status the
    // manager wrote. EXPANDED rebuilds it, SAVED reloads the file with the same 86,400,000 ms
    // maximum age as onCreate, and other statuses leave it alone.
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio562043_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAge = 1000L * 3600 * 24; // 1 day
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that the activity is being kept across a configuration change; onPause clears it.
    retaining = true;

    return(super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // The item is stored only while a lookup is running, so onCreate can tell the two cases apart.
    if (trackInfoItem != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only while the dialog shows; otherwise onCreate reads its
    // default of 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // starting blocks a second bind while the first connection is pending; onStop clears it.
    if (!bound && !starting)
    {
      // prepare and bind to player
      starting = true;

      Intent intent;

      // With BIND_AUTO_CREATE the START intent creates the service if needed; playback itself
      // starts later through PLAY intents.
      intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      // bind to the cache the same way
      cacheBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered with the in-process LocalBroadcastManager, and only when not
    // already registered. onStop unregisters them and sets them to null, so each start and stop
    // pair registers once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter;

      filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcast.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter;

      filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcast.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter;

      filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcast.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter;

      filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.DELETED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ERROR");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.SAVED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
    }

    // Brings the controls up to date now. If the player is not connected yet this shows the idle
    // state, and onServiceConnected refreshes again.
    refreshPlayerView();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Saves the playlist unless the manager is already saving or expanding, so a save does not
    // compete with a request in flight.
    if (playlistExpandable)
    {
      if (!Audio562043_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    // Cancels the sync; its loop checks isCancelled, and AsyncTask then calls onCancelled instead
    // of onPostExecute.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (bound || starting)
    {
      // unbind the player, also when its connection has not arrived yet or was lost
      unbindService(playerConnection);
      bound = false;
      starting = false;
    }
    if (cacheBound)
    {
      // unbind the cache
      unbindService(cacheConnection);
      cacheBound = false;
      // With cacheService null, handlers fall back to intents until the cache reconnects.
      cacheService = null;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // The getters and refreshPlayerView look these views up again when needed.
    titleView = null;
    seekBar = null;
    stopRefreshing();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int fgColor)
  {
    // A bgColor of -1 leaves the control bar's background as it is. applyTheme still runs with
    // fgColor, and a value of -1 there triggers the theme lookup.
    if (bgColor != -1)
    {
      toolbarColor = bgColor;

      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(fgColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    String typeName;

    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
      {
        typeName = getString(R.string.alarm_sound);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        typeName = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_RINGTONE:
      {
        typeName = getString(R.string.ringtone);
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return(typeName);
  }

  /**
   * Saves the request in pendingType and pendingIndex, then checks WRITE_EXTERNAL_STORAGE. If
   * granted, it applies the sound now. If not, it asks for the permission, first showing an
   * explanation dialog when Android says one is due, with the request id as requestCode so
   * onRequestPermissionsResult can finish the request.
   */
  private void setAsSound(int permissionRequestId, int position)
  {
    pendingType = permissionRequestId;
    pendingIndex = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // pendingType holds permissionRequestId from above, so the result comes back under
                // the same code.
                ActivityCompat.requestPermissions(Audio562043.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingType);
                break;
              }
              default:
              {
                pendingType = pendingIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingType = pendingIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else
      {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          permissionRequestId);
      }
    }
    else
    {
      // Permission has already been granted
      switch (permissionRequestId)
      {
        case SET_RINGTONE_PERMISSIONS_REQUEST:
        {
          applySound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
        {
          applySound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case ALARM_SOUND_PERMISSIONS_REQUEST:
        {
          applySound(position, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingType = pendingIndex = -1;
    }
  }

  /**
   * Moves the playlist cursor, takes the item at the same position from the adapter, and, with a
   * connected service, gives the service this playlist and sends PLAY with TRACK_INDEX. Without an
   * item or a service nothing plays, but the cursor has still moved.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    TrackAdapter ta = (TrackAdapter)recyclerView.getAdapter();
    AudioItem item = (ta != null ? (AudioItem)ta.getItem(position) : null);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", position);
      startService(intent);
      // Setting titleView to null makes getTitleTextView find the view again.
      titleView = null;
      // If the player is not bound, the PLAY intent also serves as the bind intent and
      // onServiceConnected refreshes the view; otherwise the view refreshes now.
      if (!bound)
      {
        starting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayerView();
      }
    }
  }

  /**
   * On API 23 and up this is the user's system-settings grant; below that it is always true.
   */
  private boolean canWriteSettings()
  {
    boolean permission;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      permission = Settings.System.canWrite(this);
    }
    else
    {
      permission = true;
    }

    return(permission);
  }

  /**
   * Reports a phone unless TelephonyManager says PHONE_TYPE_NONE. If the manager is unavailable, a
   * phone is assumed.
   */
  private boolean hasTelephony()
  {
    boolean hasPhone = true;
    TelephonyManager telephonyManager;

    telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null)
    {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
        hasPhone = false;
      }
    }
    return(hasPhone);
  }

  /**
   * Gives a newly loaded playlist to the service without losing its place. If the service runs a
   * playlist that does not match the field but isSameAs the new one, the new one's cursor is moved
   * to the track being played, and its playback state is copied over. If the running playlist is
   * some other screen's, the method returns without touching the service.
   */
  private void applyPlaylist(Playlist recent)
  {
    if (audioService != null && recent != null)
    {
      Playlist currentlyRunningPlaylist = audioService.getPlaylist();

      if (currentlyRunningPlaylist != null)
      {
        Playlist.reset();
        if (!currentlyRunningPlaylist.matches(playlist))
        {
          if (currentlyRunningPlaylist.isSameAs(recent))
          {
            int runningIndex = currentlyRunningPlaylist.getCurrentIndex();
            int foundIndex = -1;

            // Example: the running index is 3 but the service's current item sits at 5 in the new
            // list; the search by item, then by uri, finds 5 and the cursor is set to 5. If index
            // 3 still holds the current item, 3 is kept.
            if (runningIndex == -1 || !AudioItem.areSame(currentlyRunningPlaylist.getItem(runningIndex), audioService.getCurrentItem()))
            {
              AudioItem item = audioService.getCurrentItem();
              if (item != null)
              {
                foundIndex = recent.indexOf(item);
                if (foundIndex == -1)
                {
                  foundIndex = recent.indexOfUri(item.uri);
                }
              }
              runningIndex = foundIndex;
            }
            if (recent.isValidIndex(runningIndex))
            {
              recent.setCurrentIndex(runningIndex);
            }
          }
          else
          {
            // Not safe to do anything to the playlist
            return;
          }
        }
        // The new playlist takes the service's playback state before it replaces the running one.
        recent.playbackState = audioService.getState();
      }
      audioService.setPlaylist(recent);
      audioService.trackIndex = 0;
    }
  }

  private void updatePlayButtons(boolean show)
  {
    // Exactly one of play and pause is visible: pause when show is true and the service runs this
    // playlist, play otherwise.
    show = (show && isPlayingThisPlaylist());
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility((show ? View.GONE : View.VISIBLE));
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (show)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for null and for the URL recorded in lastBadHtml, so that URL is not looked up while it
   * stays recorded.
   */
  private boolean isNewHtml(String url)
  {
    return(url != null && !url.equals(lastBadHtml));
  }

  /**
   * True only when both the service and the playlist exist and the service's playlist isSameAs
   * this one. The receivers and controls use it to ignore sessions started from other playlists.
   */
  private boolean isPlayingThisPlaylist()
  {
    AudioService service = audioService;
    boolean isMatch = (service != null && playlist != null);

    if (isMatch)
    {
      isMatch = (playlist.isSameAs(service.getPlaylist()));
    }
    return(isMatch);
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Later steps still check audioService for null after this get().
      audioService = (AudioService)((LocalBinder)service).serviceRef.get();
      bound = true;
      refreshPlayerView();
      if (audioService != null)
      {
        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        {
          if (titleBlinker != null)
          {
            titleBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist currentlyRunningPlaylist = audioService.getPlaylist();

        // A non-empty running playlist that isSameAs ours replaces the field, so both sides share
        // one object and its cursor. A non-empty playlist from another screen is left alone and
        // ours is not installed.
        if (currentlyRunningPlaylist != null && currentlyRunningPlaylist.size() != 0)
        {
          // If the playlists match, then we should set the initial player data from the currently running playlist
          if (playlist.isSameAs(currentlyRunningPlaylist))
          {
            playlist = currentlyRunningPlaylist;
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);

            TrackAdapter ta = (TrackAdapter)recyclerView.getAdapter();
            if (ta != null)
            {
              ta.setPlaylist(currentlyRunningPlaylist);
            }
          }
        }
        else
        {
          // If the audio service has no playlist set, put ours in use
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoResume(false);
        }

        // An explicit track from the launching intent wins over plain auto-play. Both are
        // one-shot. As in refreshList, they start only if the service is idle (stopped), or
        // paused on a different playlist.
        boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist);
        if (autoPlayTrack >= 0)
        {
          if (idle)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          shouldAutoPlay = false;
        }
        else if (shouldAutoPlay)
        {
          if (idle)
          {
            playTrack(0);
          }
          shouldAutoPlay = false;
        }
      }
      // Brings the shuffle and repeat icons in line once the player is known.
      updateShuffleIcon(currentShuffleMode());
      updateRepeatIcon(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only bound is cleared; audioService keeps its last reference until onDestroy.
      bound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Selects "audio_cache.dat" and calls mergeAndDelete with this screen's own cache name
      // before the first sync runs, so the sync works against that selection.
      cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
      cacheBound = true;
        cacheService.selectCache("audio_cache.dat");
        cacheService.mergeAndDelete("Audio562043_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.audio = Audio562043.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheApi = null;
    }
  };

  /**
   * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
   * row and tries the one-shot auto-play. Without a service yet, auto-play stays pending for
   * onServiceConnected.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      TrackAdapter adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562043);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Auto-play starts only if the service is idle (stopped), or paused on a different
        // playlist. A paused session on this same playlist is left paused.
        if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (shouldAutoPlay)
      {
        boolean sharedPlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sharedPlaylist))
        {
          playTrack(0);
        }
      }
      else
      {
        // Neither auto-play request is pending, so nothing is cleared.
        return;
      }
      shouldAutoPlay = false;
    }
  }

  /**
   * Example: called with -1 and a toolbar theme present, the accent becomes that theme's primary
   * text colour and the dim colour its inactive variant; with a real colour, that colour is the
   * accent. Play, pause, skip and time views take the accent, and shuffle and repeat take the dim
   * colour until their update methods tint them again.
   */
  private void applyTheme(int color)
  {
    if (color == -1)
    {
      int selectedThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      if (selectedThemeResId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, selectedThemeResId));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    dimColor = accentColor;

    int selectedThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (selectedThemeResId != 0)
    {
      dimColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, selectedThemeResId), accentColor);
    }

    ImageView playPauseButton = (ImageView)findViewById(R.id.play);
    if (playPauseButton != null)
    {
      playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    playPauseButton = (ImageView)findViewById(R.id.pause);
    if (playPauseButton != null)
    {
      playPauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }

    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }

    ImageView controlButton = (ImageView)findViewById(R.id.prev);
    if (controlButton != null)
    {
      controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlButton = (ImageView)findViewById(R.id.next);
    if (controlButton != null)
    {
      controlButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    controlButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (controlButton != null)
    {
      controlButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    controlButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (controlButton != null)
    {
      controlButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null)
    {
      tv.setTextColor(accentColor);
    }
  }

  private TextView getCurrentTimeView()
  {
    // The view is looked up lazily and cached.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)(findViewById(R.id.time_current));
    }
    return(currentTimeView);
  }

  private TextView getTotalTimeView()
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)(findViewById(R.id.time_total));
    }
    return(totalTimeView);
  }

  private void setCurrentTime(String time)
  {
    TextView timeView = getCurrentTimeView();
    if (timeView != null)
    {
      timeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    TextView timeView = getTotalTimeView();

    if (timeView != null)
    {
      timeView.setText(time);
    }
  }

  private void setTrackTitle(final String status)
  {
    // statusText records the text even when the view is missing. It is kept in the saved state and
    // compared by the receivers and refreshPlayerView.
    statusText = status;
    TextView statusView = getTitleTextView();

    if (statusView != null)
    {
      statusView.setText(status);
    }
  }

  private TextView getTitleTextView()
  {
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    return(titleView);
  }

  private void stopTitleBlink()
  {
    // Does nothing without the current-time view; otherwise it stops the blinker and leaves the
    // view visible, whatever phase it was in.
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();

      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    // SHUFFLE keeps the current drawable with the accent tint; any other mode sets the shuffle
    // drawable with the dim tint.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
        case SHUFFLE:
        {
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        case SEQUENTIAL:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
    // the accent tint; OFF and any other mode use the plain drawable with the dim tint.
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      switch (repeatMode)
      {
        case ONE_TRACK:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        case OFF:
        {
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info)
  {
    // Applies the mode to this screen's playlist and to the service's running one, stores it, and
    // shows info as a toast when given.
    Playlist recentPlaylist = playlist;

    if (recentPlaylist != null)
    {
      recentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        recentPlaylist.shuffle();
      }
    }

    Playlist runningPlaylist = (audioService != null ? audioService.getPlaylist() : null);

    if (runningPlaylist != null)
    {
      runningPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean shouldShuffle = true;

        if (recentPlaylist != null)
        {
          // A running playlist whose order already matches ours is not shuffled again, which keeps
          // the two orders in step.
          shouldShuffle = !runningPlaylist.hasSameOrder(recentPlaylist);
        }
        if (shouldShuffle)
        {
          runningPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        // Stored under PLAYLIST_MODE, which savedShuffleMode reads back; commit writes
        // synchronously.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (info != null && info.length() > 0)
    {
      showToast(info);
    }
  }

  private void showToast(String info)
  {
    // Null or empty text shows nothing.
    if (info != null && info.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(info);
        toast.show();
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String info)
  {
    // Sends the mode to the service and the playlist, stores it under REPEAT_MODE for
    // savedRepeatMode, and shows info as a toast when given.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (info != null && info.length() > 0)
    {
      showToast(info);
    }
  }

  private void expandPlaylist()
  {
    Intent intent;

    // Asks the manager to rebuild the playlist from the four resource arrays and save it
    // afterwards. A playlist with no tracks, the current modes and this screen's identity is set
    // as the manager's current playlist before the service starts, and the spinner is shown.
    intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562043_PlaylistManager.class);
    // Placeholder playlist carrying the current modes
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio562043/playlist_1";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio562043_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562043_track_files);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562043_track_titles);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562043_track_descriptions);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562043_track_types);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  private void loadPlaylist(long maxAge)
  {
    // Asks for the saved file with maxAge in milliseconds; PlaylistManagerReceiver handles the
    // result.
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.LOAD", null, this, Audio562043_PlaylistManager.class);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562043.PlaylistManager.action.SAVE", null, this, Audio562043_PlaylistManager.class);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist reaches the manager through its static current playlist, set before the SAVE
    // intent starts, because the intent carries only the file name.
    Audio562043_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void requestWriteSettings(final int type, int position)
  {
    // Stores the request, then asks the user. OK opens this package's page in the system
    // write-settings screen for result WRITE_SETTINGS; Cancel, any other button or dismissal drops
    // the pending request.
    pendingType = type;
    pendingIndex = position;

    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingType = pendingIndex = -1;
            break;
          }
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent;

            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.prilato.TheChainsmokers.CloserftHalsey"));
            startActivityForResult(intent, WRITE_SETTINGS);
            break;
          }
          default:
          {
            pendingType = pendingIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingType = pendingIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons use okListener, which tells them apart by its which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  private void refreshPlayerView()
  {
    String info;

    // Rebuilds the whole control bar from the service. For this playlist with a track, it sets the
    // seek range, the title if none is shown yet, the position and duration text, and the 1000 ms
    // polling while playing; otherwise everything returns to the idle look. It returns early when
    // the layout has no seek bar.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null)
    {
      return;
    }

    if (audioService != null && isPlayingThisPlaylist())
    {
      seekBar.setEnabled(true);
      if (audioService.hasTrack())
      {
        // Updating seek bar
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when the view has not been found yet or the text is unset or
        // no_track, so a message set by a receiver is kept.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // Example: position -1 shows progress 0 and 0:00; any other value shows the formatted
        // position.
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          info = TimeFormatter.format(position);
        }
        else
        {
          seekBar.setProgress(0);
          info = "0:00";
        }
        setCurrentTime(info);

        // The same -1 rule gives the total-time label.
        position = audioService.getDuration();
        if (position != -1)
        {
          info = TimeFormatter.format(position);
        }
        else
        {
          info = "0:00";
        }
        setTotalTime(info);

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else
      {
        // remain in preparing state
        seekBar.setProgress(0);
      }
      // A new listener is installed on every refresh. Only drags by the user seek, and only while
      // the service still runs this playlist; the time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if (fromUser)
          {
            if (audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayButtons(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Marks that no lookup is in progress.
   */
  void resetTrackInfo()
  {
    infoTask = null;
    trackInfoItem = null;
  }

  void setupScrollIndicator()
  {
    trackInfoScrollY = 0;
  }

  // The dialog's views are filled when it is prepared
  void refreshTrackInfoDisplay()
  {
  }

  /**
   * Clears the lookup state at once, then on the UI thread swaps the spinner for the info dialog.
   * removeDialog(3) drops the spinner so a later lookup builds a new one, and setTrackInfo runs
   * before showDialog(2) so onPrepareDialog sees the new fields.
   */
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    infoTask = null;
    trackInfoItem = null;

    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        removeDialog(3);
        setTrackInfo(item, result);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
      }
    };
    if (handler != null)
    {
      handler.post(r);
    }
  }

  private void setTrackInfo(final AudioItem item, LoadResult result)
  {
    String shoutcastText;

    // Stream statistics are shown only for a non-empty result. Otherwise the info shows just the
    // item's own fields.
    if (result != null && result != LoadResult.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      String titleText;
      String statusLine;
      StringBuilder sb;
      String format;

      titleText = item.title;
      // Example: item title "Station" and song "Song" give "Station", two line separators, then
      // "Song"; an empty song title leaves just "Station".
      if (result.getSongTitle().length() > 0)
      {
        titleText += lineSeparator + lineSeparator + result.getSongTitle();
      }
      this.trackInfoTitle = titleText;

      statusLine = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      // Five lines, for status, current and unique listeners, peak, maximum and bitrate, joined by
      // the line separator with none after the last.
      sb = new StringBuilder();
      sb.append(statusLine).append(lineSeparator);
      format = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
      sb.append(format).append(lineSeparator);
      format = getString(R.string.metadata_peak_listeners, result.peakListeners);
      sb.append(format).append(lineSeparator);
      format = getString(R.string.metadata_max_listeners, result.maxListeners);
      sb.append(format).append(lineSeparator);
      format = getString(R.string.metadata_bitrate, result.bitrate);
      sb.append(format);
      shoutcastText = sb.toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album, year and description always come from the item itself.
    trackInfoArtist = item.artist;
    trackInfoAlbum = item.album;
    trackInfoYear = item.year;
    trackInfoDescription = item.description;
  }

  private void saveListPosition()
  {
    // Stores the first fully visible row in the activity's own preferences, plus the playlist's
    // playback state name and current index when a playlist exists.
    LinearLayoutManager layoutManager = this.layoutManager;

    if (layoutManager != null)
    {
      SharedPreferences prefs;
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION)
      {
        // this can happen when the data size is zero (no tracks)
        listIndex = 0;
      }
      prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreListPosition()
  {
    SharedPreferences prefs;
    LinearLayoutManager manager;

    // Scrolls to the stored row, or to 0 when none was stored.
    prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs == null)
    {
      return;
    }
    int listIndex = prefs.getInt("listIndex", 0);
    manager = layoutManager;
    if (manager != null)
    {
      manager.scrollToPosition(listIndex);
    }
  }

  private Playlist.RepeatMode savedRepeatMode()
  {
    // Reads the stored name, with OFF when it is absent; a stored name that is not a RepeatMode
    // constant makes valueOf throw. It returns null only when getPrefs gives null.
    SharedPreferences prefs = getPrefs();

    return(prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
  }

  private Playlist.ShuffleMode savedShuffleMode()
  {
    // Same rule as savedRepeatMode, with SEQUENTIAL as the default.
    SharedPreferences prefs = getPrefs();

    return(prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
  }

  private Playlist.RepeatMode currentRepeatMode()
  {
    // Prefers the stored mode. Only when that is null does it fall back to the playlist, then the
    // service, then OFF.
    Playlist.RepeatMode mode = savedRepeatMode();

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return(mode);
  }

  private Playlist.ShuffleMode currentShuffleMode()
  {
    // Same fallback order as currentRepeatMode, ending at SEQUENTIAL.
    Playlist.ShuffleMode mode = savedShuffleMode();

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return(mode);
  }

  private SharedPreferences getPrefs()
  {
    return(getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
  }

  private void startRefreshing()
  {
    // Puts a progress view into the refresh item. With no item yet, progressPending records the
    // request for onCreateOptionsMenu, and the flag is kept across rotation.
    boolean actionPending = true;

    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
      actionPending = false;
    }
    progressPending = actionPending;
  }

  private void stopRefreshing()
  {
    // Restores the plain refresh item and clears any pending spinner request.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View)null);
    }
    progressPending = false;
  }

  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return(Environment.MEDIA_MOUNTED.equals(state));
  }

  private void applySound(int position, int type)
  {
    // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
    // live stream, and a phone for ringtones. Each failure shows its own toast; on success
    // SetRingtoneService gets the item, the playlist folder and the type.
    if (isExternalStorageMounted())
    {
      AudioItem item = null;

      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }

        if (item != null)
        {
          if (item.type.isLive())
          {
            String soundName = getSoundTypeName(type);

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();

            return;
          }

          boolean result = true;

          // Only check for telephony if we are setting a ringtone
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            result = false;
          }

          if (result)
          {
            Intent intent;

            intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE", type);
            // let the service handle this
            startService(intent);
          }

          // The item was handled here, whether or not the service was started, so the error toasts
          // below are shown only when there is no item.
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
    {
      String soundName = getSoundTypeName(type);

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
    }
  }
}
