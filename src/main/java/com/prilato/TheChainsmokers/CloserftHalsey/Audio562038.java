package com.prilato.TheChainsmokers.CloserftHalsey;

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
import android.text.format.DateUtils;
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

/**
 * Acts as click listener for the transport buttons and as the track adapter's row-click and
 * context-menu listener; refreshAdapter passes this instance to the TrackAdapter constructor three
 * times.
 */
public class Audio562038 extends AndromoActivity
  implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached, passing "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means not yet looked up; onCreate fills it from AppInfo.getNameResId, and both share
   * actions use it to name the app when a track yields no text.
   */
  int labelResId = -1;
  /**
   * Hold which sound action (menu group 1 to 3) and which track index are waiting on a permission,
   * across the rationale dialog, the system permission prompt and the write-settings screen; -1
   * means nothing is pending, and the dialog, result and grant paths reset both when they finish.
   */
  private int permissionType = -1;
  private int permissionTrack = -1;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Tints for enabled and dimmed controls; both start from the same literal color and applyTheme
   * overwrites them from the toolbar theme or a swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound turns true only in onServiceConnected; serviceStarted marks a bind request in
   * flight so onStart does not issue a second one, and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;

  /**
   * Local reference to the playback service taken from its binder; null until the first connection
   * and again after onDestroy, so nearly every use is null-checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Obtained in onCreate; all four receivers are registered on it, so they hear only broadcasts
   * sent inside this process.
   */
  private LocalBroadcastManager broadcastManager;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing; it is saved with
   * the instance state and compared with the no-track string to decide whether a title may be
   * replaced.
   */
  private String statusText;

  /**
   * Phase of the paused-state blink: the blinker's runnable shows or hides the current-time view
   * from it and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from task
   * callbacks run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read at the end of onCreate.
   */
  private int lastRotation = -1;

  /**
   * Set from bindService's return value in onStart, so it can be true before onServiceConnected
   * has delivered audioCacheService.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  /**
   * The cache connection and the cache receiver start passes stored here; onStop cancels the
   * tracked pass and drops it.
   */
  private Audio562038.CacheSyncTask cacheSyncTask;

  /**
   * Content view of the track-info dialog, inflated when dialog 2 is created and read by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Track-info dialog contents, filled by setTrackInfo and written to and read back from the saved
   * instance state so the dialog can be rebuilt after recreation; trackInfoScrollY keeps the
   * scroll offset of its scroll view.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Uri of the last stream whose status page could not be read, set from ArtworkLoadTask's error
   * callback and saved in instance state; volatile makes a write from any thread visible to later
   * reads.
   */
  volatile String lastHtml;

  /**
   * True when the resource arrays describe a list that Audio562038_PlaylistManager must expand; it
   * decides whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshItem;

  private Playlist playlist;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Ticks once a second while the service reports playing and stops rescheduling as soon as it
   * does not; a position of -1 is passed to the seek bar unchanged but shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio562038.this.audioService != null)
      {
        if (Audio562038.this.seekBar != null)
        {
          int position = Audio562038.this.audioService.getPosition();
          if (position != -1)
          {
            Audio562038.this.seekBar.setProgress(position);
            Audio562038.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio562038.this.seekBar.setProgress(position);
            Audio562038.this.setCurrentTime("0:00");
          }
          if (Audio562038.this.audioService.isPlaying())
          {
            Audio562038.this.seekBar.postDelayed(Audio562038.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Set when a refresh spinner was asked for before the options menu existed; onCreateOptionsMenu
   * replays it, and it survives recreation through the saved state.
   */
  private boolean refreshPending;

  /**
   * Whether the options menu keeps the refresh entry; onCreate sets it true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
   * clear it, and onPrepareDialog fills the dialog only while it is set.
   */
  private boolean showingTrackInfo;
  /**
   * Item whose info is being fetched and the task fetching it; showTrackInfo clears both,
   * cancelling the progress dialog cancels the task, and a non-null pendingItem is saved so the
   * fetch can restart after recreation.
   */
  AudioItem pendingItem;
  TrackInfoTaskHolder pendingTask;

  /**
   * Drives the paused-state blink of the current-time label; started when the service is paused on
   * this playlist and stopped by stopBlinking.
   */
  private TitleBlinker blinker = new TitleBlinker(new Runnable()
  {
    @Override
    public void run()
    {
      if (Audio562038.this.currentTimeView != null)
      {
        Audio562038.this.currentTimeView.setVisibility(Audio562038.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio562038.this.blinkVisible = !Audio562038.this.blinkVisible;
      }
    }
  });
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi loadTask;
  /**
   * Autoplay requests from the launch: autoPlayTrack is the AutoPlayTrack extra or -1, and
   * autoPlayPending asks for track 0. The connection callback or refreshAdapter, whichever first
   * sees both a playlist and a service, consumes them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;

  /**
   * Playback binding: adopts the service, refreshes the controls, reconciles which playlist the
   * service holds and then plays any pending autoplay track.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be a LocalBinder. The service is read through its
      // serviceRef, and audioService may still be null if that reference is already cleared.
      Audio562038.this.audioService = (AudioService)((LocalBinder)service).serviceRef.get();
      Audio562038.this.serviceBound = true;

      // Runs before the playlist hand-off, so the controls first show the service's state as
      // found; a playTrack call below refreshes them again.
      Audio562038.this.refreshPlaybackState();

      // A service already paused on this playlist restarts the blinking time display on this new
      // screen.
      if (Audio562038.this.audioService != null) {
        if ((Audio562038.this.isPlayingThisPlaylist()) && (Audio562038.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
          if (Audio562038.this.blinker != null)
            Audio562038.this.blinker.start();
        }
      }

      // Playlist hand-off: an empty service gets this activity's list, while a service already
      // holding an equal list (isSameAs) lends its instance, so both sides then read and move the
      // same current index; a service on another list is left alone here.
      if ((Audio562038.this.playlist != null) && (Audio562038.this.audioService != null))
      {
        Playlist svcList = Audio562038.this.audioService.getPlaylist();
        if ((svcList == null) || (svcList.size() == 0))
        {
          Audio562038.this.audioService.setPlaylist(Audio562038.this.playlist);
          // Both branches reset the service's trackIndex to 0 and turn off auto-resume, as
          // playTrack and the context actions also do before steering it.
          Audio562038.this.audioService.trackIndex = 0;
          Audio562038.this.audioService.setAutoResume(false);
        }
        else if (Audio562038.this.playlist.isSameAs(svcList))
        {
          Audio562038.this.playlist = svcList;
          Audio562038.this.audioService.trackIndex = 0;
          Audio562038.this.audioService.setAutoResume(false);

          TrackAdapter adapter = (TrackAdapter)Audio562038.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcList);
          }
        }
        // An explicit AutoPlayTrack from the launch intent wins over the generic first-track
        // autoplay. Both flags are cleared so the track starts only once per launch. As in
        // refreshAdapter, a track starts only if the service is stopped, or paused on a different
        // playlist.
        boolean matchesSvcList = Audio562038.this.playlist.isSameAs(Audio562038.this.audioService.getPlaylist());
        // Example: a stopped service gives idle true; paused on this same list gives false, so the
        // paused track is not replaced; paused on another list gives true.
        boolean idle = (Audio562038.this.audioService.isStopped()) || ((Audio562038.this.audioService.isPaused()) && (!matchesSvcList));
        if (Audio562038.this.autoPlayTrack >= 0)
        {
          if (idle)
            Audio562038.this.playTrack(Audio562038.this.autoPlayTrack);
          Audio562038.this.autoPlayTrack = -1;
          Audio562038.this.autoPlayPending = false;
        }
        else if (Audio562038.this.autoPlayPending)
        {
          if (idle)
            Audio562038.this.playTrack(0);
          Audio562038.this.autoPlayPending = false;
        }
      }
      // The icons follow the stored modes, which fall back to the playlist or service only when
      // there is no preferences object.
      Audio562038.this.updateShuffleIcon(Audio562038.this.getShuffleMode());
      Audio562038.this.updateRepeatIcon(Audio562038.this.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag drops; audioService keeps its last reference until onDestroy.
      Audio562038.this.serviceBound = false;
    }
  };

  /**
   * Cache binding: chooses the shared cache file, folds the per-screen cache file into it and
   * starts a sync pass, which needs audioCacheService to be set first.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio562038.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
      Audio562038.this.cacheBound = true;
      Audio562038.this.audioCacheService.selectCache("audio_cache.dat");

      // mergeAndDelete is handed the per-screen file name only after selectCache has chosen the
      // target.
      Audio562038.this.audioCacheService.mergeAndDelete("Audio562038_cache.dat");

      // owner must be set before execute, because doInBackground reads every field through it.
      Audio562038.this.cacheSyncTask = new CacheSyncTask();
      Audio562038.this.cacheSyncTask.owner = Audio562038.this;
      Audio562038.this.cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheBound drops so the next onStart binds again.
      Audio562038.this.cacheBound = false;
      Audio562038.this.loadTask = null;
    }
  };

  /**
   * Builds the share text for one item. Example: title "Song", album "Best", no artist, year
   * "1999" gives "Song (Best, 1999)", then a space and the uri when the item has a shareable URL.
   * With no title but a uri, the uri alone is used; with neither, the result is the empty string,
   * which both callers replace with the app name. Non-empty text is wrapped in the listening_to
   * string.
   */
  private String describeTrack(AudioItem item)
  {
    String soundStr = "";

    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String info = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      // Parenthesised parts appear in the order album, artist, year, comma separated, and the
      // parentheses are left out when all three are empty.
      if ((hasAlbum) || (hasArtist) || (hasYear))
      {
        info = info + " (";
        if (hasAlbum)
        {
          info = info + album;
          if (hasArtist)
          {
            info = info + ", " + artist;
          }
          if (hasYear)
          {
            info = info + ", " + year;
          }
        }
        else if (hasArtist)
        {
          info = info + artist;
          if (hasYear)
          {
            info = info + ", " + year;
          }
        }
        else if (hasYear)
        {
          info = info + year;
        }
        info = info + ")";
      }

      if (item.hasShareableUrl())
      {
        if (info.length() > 0) {
          info = info + " ";
        }
        info = info + item.uri;
      }
      soundStr = info;
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
    {
      soundStr = item.uri;
    }

    return soundStr.length() > 0 ? getString(R.string.listening_to, soundStr) : "";
  }

  /**
   * Runs a sound action once the storage permission is present; otherwise it stores type and track
   * and starts the permission flow, which returns through onRequestPermissionsResult. Both callers
   * first make sure system settings may be written.
   */
  private void setSoundWithPermission(final int type, final int track)
  {
    this.permissionType = type;
    this.permissionTrack = track;

    // Without the storage permission the request flow starts, with the type doubling as the
    // request code.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The explanation dialog comes first when the platform asks for a rationale; without one the
      // system prompt opens directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any other button abandons the request.
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the stored type, 1 to 3, which onRequestPermissionsResult maps
              // back to a sound type.
              ActivityCompat.requestPermissions(Audio562038.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio562038.this.permissionType);
              return;
            }
            Audio562038.this.permissionType = -1;
            Audio562038.this.permissionTrack = -1;
          }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio562038.this.permissionType = -1;
            Audio562038.this.permissionTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), l, cancel);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Menu types 1, 2 and 3 become the ringtone, notification and alarm sound types, the values
      // getSoundTypeName accepts.
      // onRequestPermissionsResult applies the same mapping.
      switch (type)
      {
      case 1:
        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(track, RingtoneManager.TYPE_ALARM);
      }
      // The stored action is consumed here because it has just been carried out.
      this.permissionType = -1;
      this.permissionTrack = -1;
    }
  }

  /**
   * Asks Audio562038_PlaylistManager to load the saved playlist JSON, passing an age limit in
   * milliseconds; callers pass one day or 0. PlaylistManagerReceiver listens for the load
   * broadcasts, and PLAYLIST_NOT_LOADED there starts an expand.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.LOAD", null, this, Audio562038_PlaylistManager.class);

    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562038_playlist.json");
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  // Fills the track info fields from the item and, for streams, the station metadata.
  private void setTrackInfo(AudioItem item, LoadResult lr)
  {
    String shoutcast;
    // lr is compared by reference with the instance LoadResult.empty() returns, so null or that
    // instance leaves the title alone and the station block blank.
    if ((lr != null) && (lr != LoadResult.empty()))
    {
      // The stream title goes two line separators below the item title. Status shows online for
      // any non-zero lr.online, followed by listener counts and bitrate, one per line.
      String separator = System.getProperty("line.separator");
      // An empty song title keeps just the item title.
      this.trackInfoTitle = lr.getSongTitle().length() > 0 ? item.title + separator + separator + lr.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(lr.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(lr.currentListeners), Integer.valueOf(lr.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(lr.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(lr.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(lr.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    // Artist, album, year and description come from the item itself, never from the stream
    // metadata.
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = item.artist;
    this.trackInfoAlbum = item.album;
    this.trackInfoYear = item.year;
    this.trackInfoDescription = item.description;
  }

  /**
   * Called from task callbacks; it drops the pending fetch at once and posts the dialog swap to
   * the main-thread handler, where progress dialog 3 is removed before info dialog 2 is shown,
   * whose onPrepareDialog reads the fields set here.
   */
  private void showTrackInfo(final AudioItem item, final LoadResult lr)
  {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          Audio562038.this.removeDialog(3);
          Audio562038.this.setTrackInfo(item, lr);
          // A new result starts the description at the top rather than at a saved offset.
          Audio562038.this.trackInfoScrollY = 0;
          Audio562038.this.showingTrackInfo = true;
          Audio562038.this.showDialog(2);
          Audio562038.this.isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Sets shuffle on the activity's list and the service's list, redraws the icon and persists the
   * mode under PLAYLIST_MODE, so getShuffleMode reports it from then on; a null or empty toast
   * text shows nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffle, String toast)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffle;

      if (shuffle == Playlist.ShuffleMode.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }

    Playlist svcList = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (svcList != null)
    {
      svcList.shuffleMode = shuffle;

      // The service list is shuffled only when there is no activity list or hasSameOrder reports
      // the two in different orders.
      if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!svcList.hasSameOrder(this.playlist))))
      {
        svcList.shuffle();
      }
    }

    updateShuffleIcon(shuffle);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffle.name());
        // commit writes the preferences file before returning.
        editor.commit();
      }
    }

    if ((toast != null) && 
      (toast.length() > 0))
    {
      showToast(toast);
    }
  }

  /**
   * Only SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other
   * value reset the drawable and dim it.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      switch (shuffle)
      {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable and the others use the plain repeat drawable;
   * ONE_TRACK and ALL_TRACKS end with the active tint, OFF and any other value with the dimmed
   * one.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeat)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      switch (repeat)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Updates the service, the activity list and the icon, then persists the mode under REPEAT_MODE;
   * a null or empty toast text shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((toast != null) && 
      (toast.length() > 0))
    {
      showToast(toast);
    }
  }

  /**
   * The same click listener is attached to OK and Cancel, so it tells them apart by its which
   * argument; a back press or outside tap reaches the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only while the service plays this activity's playlist, and the
   * reverse otherwise; missing buttons are looked up lazily and skipped if absent.
   */
  private void updatePlayControls(boolean playing)
  {
    boolean state = playing;
    if ((playing) && (!isPlayingThisPlaylist()))
    {
      state = false;
    }

    if (this.playButton == null)
    {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (state)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (state)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a missing cache service or an empty name; otherwise the file at the path the cache
   * service reports for that name must exist.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachedFilePath(fileName)).exists());
  }

  /**
   * True for a non-null uri other than the one remembered in lastHtml, so a stream whose status
   * page failed once gets an empty result instead of a new fetch.
   */
  private boolean isNewHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastHtml));
  }

  /**
   * Settings path for API 23 and later, since canWriteSettings is true earlier: after confirmation
   * it opens the system screen granting this package write-settings access with request code 50,
   * and onActivityResult then continues with setSoundWithPermission.
   */
  private void requestSettingsPermission(final int type, final int track)
  {
    this.permissionType = type;
    this.permissionTrack = track;
    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent actionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          actionIntent.setData(Uri.parse("package:com.prilato.TheChainsmokers.CloserftHalsey"));
          Audio562038.this.startActivityForResult(actionIntent, 50);
          return;
        }
        Audio562038.this.permissionType = -1;
        Audio562038.this.permissionTrack = -1;
      }
    };
    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio562038.this.permissionType = -1;
        Audio562038.this.permissionTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
  }

  // Lets the service's playlist follow the freshly loaded one, keeping its current track.
  private void syncServicePlaylist(Playlist newList)
  {
    if ((this.audioService != null) && (newList != null))
    {
      Playlist svcList = this.audioService.getPlaylist();
      if (svcList != null)
      {
        Playlist.reset();
        // When the service list matches the activity's current list, the index carry-over is
        // skipped and the new list only takes the playback state; otherwise the service list must
        // equal the new list (isSameAs), or the service is left untouched.
        if (!svcList.matches(this.playlist))
        {
          if (!svcList.isSameAs(newList))
          {
            return;
          }
          // The service's index is trusted only while it still points at the item the service
          // reports as current; otherwise the item is looked up in the new list, by identity first
          // and then by uri. Example: service index 2 holds item A and the service plays A, so 2
          // is kept; if it held B, A's position in the new list is used, or -1 when A is absent.
          int index = svcList.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(svcList.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null)
            {
              index = newList.indexOf(current);
              if (index == -1)
              {
                index = newList.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that isValidIndex rejects leaves the new list's current index unchanged.
          if (newList.isValidIndex(index))
          {
            newList.setCurrentIndex(index);
          }
        }
        // The service state is copied onto the new list before the hand-over.
        newList.playbackState = this.audioService.getState();
      }
      // Also reached when the service had no list, which then simply receives the new one.
      this.audioService.setPlaylist(newList);
      this.audioService.trackIndex = 0;
    }
  }

  /**
   * One Toast is reused so quick repeated taps replace its text instead of stacking messages.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Sets the two control tints and repaints the controls. swatch -1 takes the primary text color
   * of the toolbar theme, keeping the previous active color when there is no such theme; any other
   * value is used directly. The dimmed tint comes from ThemeUtils.getInactiveColor when a toolbar
   * theme exists and otherwise equals the active one.
   */
  private void applyTheme(int swatch)
  {
    int toolbarTheme = 0;

    if (swatch == -1)
    {
      int tbResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (tbResId != 0)
      {
        this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, tbResId));
      }
    }
    else
    {
      this.activeColor = swatch;
    }
    this.inactiveColor = this.activeColor;

    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
    }

    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start dimmed; updateShuffleIcon and updateRepeatIcon re-tint them by mode
    // later.
    ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(this.activeColor);
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid track, not a live stream,
   * and telephony for ringtones; the first failing one shows a long toast and stops. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(final int track, final int type)
  {
    if (!isStorageMounted())
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist != null)
    {
      // An out-of-range track gives null and the could-not-get-item toast instead of an exception.
      AudioItem item = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
      if (item != null)
      {
        if (item.type.isLive())
        {
          String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }

        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  /**
   * Like setCurrentTime, finds the view lazily and does nothing when the layout has none.
   */
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Selects pos in the activity list, hands the list to the service and sends the play action with
   * pos as TRACK_INDEX. The adapter lookup only checks that pos names a row; with no service
   * nothing is sent, though the list index has already moved.
   */
  private void playTrack(int pos)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(pos);
    }
    TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
    if (item != null)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.trackIndex = 0;
        this.audioService.setAutoResume(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", pos);

        startService(intent);

        // Dropping the cached title view makes refreshPlaybackState treat the title as stale and
        // reread the now-playing text.
        this.titleView = null;

        // Binding here covers a tap that arrives before onStart's bind has connected.
        if (!this.serviceBound)
        {
          this.serviceStarted = true;
          bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackState();
        }
      }
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Lower-casing the fixed word gives the constant "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the ringtone, notification or alarm type and throws IllegalArgumentException for
   * anything else. Every call shown passes one of those three.
   */
  private String getSoundTypeName(int type)
  {
    int id = 0;
    switch (type)
    {
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
    }

    return getString(id);
  }

  /**
   * statusText is stored before the view is touched, so the text survives even when the layout has
   * no title view.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Registers a playlist built without tracks with the manager, then sends EXPAND with the four
   * resource arrays that describe the tracks and asks for the JSON file to be written afterwards;
   * the spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562038_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Audio562038/playlist_0";

    builder.loadMode = Playlist.LoadMode.AUTOMATIC;

    builder.shuffleMode = getShuffleMode();

    builder.repeatMode = getRepeatMode();

    builder.ownerClassName = getClass().getName();

    // The shell travels through the manager's static current-playlist slot, not the intent; the
    // receiver later reads the result from the same slot through getCurrentPlaylist.
    Audio562038_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562038_track_files);
    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562038_track_titles);
    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562038_track_descriptions);
    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562038_track_types);

    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562038_playlist.json");

    expandIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * Creates the TrackAdapter on first use and afterwards only swaps its playlist, then scrolls to
   * the saved row and serves any pending autoplay request.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null)
    {
      return;
    }

    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio562038));
    }
    else
    {
      TrackAdapter adapter = (TrackAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();

    // Autoplay from here only starts a track if the service is idle (stopped), or is paused on a
    // different playlist. A service already playing this list is left alone. The request is
    // consumed either way.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0)
      {
        boolean matchesSvcList = this.playlist.isSameAs(this.audioService.getPlaylist());

        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matchesSvcList)))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean matchesSvcList = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!matchesSvcList)))
        {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this named file, apart from the per-activity getPreferences
   * file that keeps the list position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * loadRepeatPref returns null only when there is no preferences object, because a missing key
   * falls back to OFF, so the playlist and service fallbacks here apply only then; getShuffleMode
   * works the same way with SEQUENTIAL.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatPref();

    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.repeatMode;
      else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShufflePref();

    if (mode == null)
    {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException when the stored string names no RepeatMode.
   */
  private Playlist.RepeatMode loadRepeatPref()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    return mode;
  }

  private Playlist.ShuffleMode loadShufflePref()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // A stored name that no ShuffleMode matches makes valueOf throw.
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    return mode;
  }

  /**
   * Scrolls to the first fully visible row saved by saveListPosition, or to the top when none was
   * saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's state
   * and current index; nothing is stored without a layout manager.
   */
  private void saveListPosition()
  {
    int index = 0;
    if (this.layoutManager != null)
    {
      index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a list equal to this activity's by isSameAs;
   * most controls steer the service only in that case.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
   */
  private boolean canWriteSettings()
  {
    boolean rc = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      rc = Settings.System.canWrite(this);
    }

    return rc;
  }

  /**
   * A missing TelephonyManager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    boolean rc = true;

    TelephonyManager telMgr = (TelephonyManager)getSystemService("phone");
    if (telMgr != null)
    {
      if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
      {
        rc = false;
      }

    }

    return rc;
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage fails the
   * check.
   */
  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return ("mounted".equals(state));
  }

  /**
   * Swaps the refresh item for a progress view, or records the request when the menu has not been
   * built yet.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.audio_refresh_progress);
      this.refreshPending = false;
    }
    else
    {
      this.refreshPending = true;
    }
  }

  /**
   * Clears the pending flag even without a menu item, so a finished refresh is not replayed when
   * the menu is created later.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View)null);
    }

    this.refreshPending = false;
  }

  /**
   * Re-reads the seek bar on each call, since onStop drops it. With no service or another playlist
   * the controls reset to an idle look; otherwise the bar, times and title come from the service
   * and the seek listener is installed again.
   */
  private void refreshPlaybackState()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService == null) || (!isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        this.seekBar.setEnabled(true);

        if (this.audioService.hasTrack())
        {
          int duration = this.audioService.getDuration();
          this.seekBar.setMax(duration);

          // The service's title replaces the shown one only when the view was just looked up
          // again, nothing was shown yet, or the no-track text is up, so an error message set by
          // the receiver stays visible.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          {
            String title = this.audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int position = this.audioService.getPosition();
          String time;
          if (position == -1)
          {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          else
          {
            this.seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          setCurrentTime(time);

          // Duration is read again for the label; -1, as for position, shows 0:00.
          duration = this.audioService.getDuration();
          time = duration == -1 ? "0:00" : TimeFormatter.format(duration);

          setTotalTime(time);

          // Restarts the one-second progress updater, which stops itself once playback ends.
          if (this.audioService.isPlaying())
          {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Drags from the user seek the service only while it plays this playlist, but the time
            // label follows the thumb either way; setProgress calls from code arrive with fromUser
            // false and are ignored.
            if ((fromUser) && (Audio562038.this.audioService != null))
            {
              if (Audio562038.this.isPlayingThisPlaylist())
              {
                Audio562038.this.audioService.seekTo(progress);
              }
              Audio562038.this.setCurrentTime(TimeFormatter.format(progress));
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
        updatePlayControls(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Passes the current list through the manager's static slot and asks it to write the JSON file;
   * onStop and the load branch of the receiver call this.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.action.SAVE", null, this, Audio562038_PlaylistManager.class);

    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562038_playlist.json");

    Audio562038_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Leaves the label visible after stopping, whichever blink phase it was in.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative indexes, such as a row position that no longer exists, are ignored.
   */
  @Override
  public void onTrackClick(int index)
  {
    if (index < 0)
      return;
    playTrack(index);
    Analytics.logEvent("Audio", "Play", "Audio562038");
  }

  /**
   * The group id carries the action and the item id the track position, which
   * onContextItemSelected decodes; entries appear only for a valid index, and the info entry only
   * when the item exists.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      int position = index;

      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs telephony as well as being enabled, matching setAsSound's own
      // refusal on devices without a phone.
      if ((this.ringtoneEnabled) && (hasTelephony()))
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      // Cache entries, for remote files only: cancel while queued or downloading, download when
      // not downloaded, else play, restart or delete the copy; pause or play again and stop for
      // the track this list is playing.
      if ((item != null) && (item.isDownloadable()))
      {
        // Without a bound cache service the entries are chosen from CacheItem.empty()'s status and
        // downloaded flag.
        CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        if ((cacheItem.status == CacheItem.CacheItemStatus.QUEUED) || (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADING))
        {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (!cacheItem.downloaded)
        {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        else
        {
          menu.add(14, position, 0, R.string.audio_context_menu_play);
          menu.add(18, position, 0, R.string.audio_context_menu_restart);
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
        // Pause shows while playing, play again only while paused on a copy not downloaded, and
        // stop whenever the service is not stopped on this row.
        if ((isPlayingThisPlaylist()) && (this.playlist.isCurrentIndex(position)) && (!this.audioService.isStopped()))
        {
          if (!this.audioService.isPaused())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          else if (!cacheItem.downloaded)
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio562038_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent screens are named by the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 returns from the write-settings screen; if writing is now allowed and an
   * action is stored, it continues with setSoundWithPermission, which may still need the storage
   * permission. Other codes only reach the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50:
      if (canWriteSettings())
      {
        if ((this.permissionType != -1) && 
          (this.permissionTrack != -1))
        {
          setSoundWithPermission(this.permissionType, this.permissionTrack);
        }

      }
      else
      {
        this.permissionType = -1;
        this.permissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches on the view id. Play hands this list to the service and plays its current index;
   * previous and next go to the service only when it plays this list, otherwise they just move the
   * local selection and redraw the rows.
   */
  @Override
  public void onClick(View v)
  {
    Intent intent;
    if (v != null)
    {
      int resId = v.getId();
      if (resId == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.trackIndex = 0;

          intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

          // Without a playlist track 0 is sent; getCurrentIndex may also give -1 for a list with
          // no selection, which the service receives as given.
          int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", track);

          // Player type 0 is sent here, as in onStart and the download-and-play intent.
          int playerType = 0;

          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", playerType);

          startService(intent);

          Analytics.logEvent("Audio", "Play", "Audio562038");
        }
      }
      else if (resId == R.id.pause)
      {
        if (this.audioService != null)
        {
          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

          startService(intent);
        }
      }
      else if (resId == R.id.stop)
      {
        if (this.audioService != null)
        {
          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

          startService(intent);
        }

      }
      else if (resId == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
      else if (resId == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.Advance.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
      else if (resId == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        Playlist.ShuffleMode shuffle = getShuffleMode();
        if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (resId == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode repeat = getRepeatMode();
        switch (repeat)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Decodes the menu built in onCreateTrackContextMenu: item id -1 means no track and goes to the
   * base class, other ids are track positions and the group selects the action. Known groups
   * return true whether or not their action could run.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
    case 1: 
      // Ringtone, notification and alarm share one path: write-settings access first, then the
      // storage permission inside setSoundWithPermission.
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
        {
          setSoundWithPermission(1, index);
        }
        else
        {
          requestSettingsPermission(1, index);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings())
        {
          setSoundWithPermission(2, index);
        }
        else
        {
          requestSettingsPermission(2, index);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings())
        {
          setSoundWithPermission(3, index);
        }
        else
        {
          requestSettingsPermission(3, index);
        }
      }
      break;
    case 4: 
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(index);
          if (audioItem != null)
          {
            String info = describeTrack(audioItem);
            // An empty describeTrack result falls back to listening_to with the app name.
            if (info.length() == 0)
            {
              info = getString(R.string.listening_to, AppInfo.getAppName(this, this.labelResId));
            }

            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", info);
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

        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;
    case 6: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          // showDialog(3) opens the progress dialog, whose onPrepareDialog starts the fetch for
          // pendingItem.
          this.pendingItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // Download and play: builds a PLAY pending intent for the playback service and hands it to the
    // cache service with autoplay requested, for a downloadable, non-live item only.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
          // IdGenerator.next gives each pending intent its own request code; PendingIntent treats
          // intents that differ only in extras as the same, so equal codes with flags 0 would
          // reuse the first one's extras.
          int identifier = IdGenerator.next();
          Playlist p = this.playlist;
          String title = audioItem.title;

          Intent playIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY", null, this, AudioService.class);

          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", index);

          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);

          if (p != null)
          {
            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", p.id);
          }

          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX", Audio562038_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty()))
          {
            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
          }

          Intent loadIntent = Audio562038_PlaylistManager.createLoadIntent(this, "Audio562038_playlist.json");

          // The nested pending intent carries the manager's load intent for the playlist JSON
          // file.
          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

          PendingIntent pendingPlayIntent = PendingIntent.getService(this, identifier, playIntent, 0);
          if (pendingPlayIntent != null)
          {
            // A bound cache service is called directly; without it the same request goes out as a
            // DOWNLOAD intent with the autoplay extras.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", audioItem.uri);

              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);

              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", pendingPlayIntent);

              startService(downloadIntent);
            }
            Analytics.logEvent("Audio", "Play", "Audio562038");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only: the same two routes, with autoplay off.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLive())) {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

            downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", audioItem.uri);

            downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);

            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadFile(audioItem.uri);
          }
        }
      }
      break;
    // Cancel needs a bound cache service; otherwise the entry does nothing.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Playing a downloaded copy and playing again after a pause both go through playTrack.
    case 14: 
    case 15: 
      playTrack(index);
      Analytics.logEvent("Audio", "Play", "Audio562038");
      break;
    // Pause and stop act only on the row the service is playing from this list; other rows are
    // ignored.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index));

        if (!isCurrentTrack) {
          break;
        }
        this.audioService.trackIndex = 0;
        this.audioService.setAutoResume(false);

        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index));

        if (!isCurrentTrack) {
          break;
        }
        this.audioService.trackIndex = 0;
        this.audioService.setAutoResume(false);

        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(intent);
      }

      break;
    // Restart rewinds the current track and sets its cached file size to 0; for other rows only
    // the size is reset, and only with a bound cache service. Rows redraw when anything changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean isCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index));
        boolean changed = false;
        if (isCurrentTrack)
        {
          this.audioService.trackIndex = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null)
          {
            this.audioCacheService.setFileSize(this.playlist.getTrackUri(index), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setFileSize(this.playlist.getTrackUri(index), 0);
          changed = true;
        }

        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Delete goes to the bound cache service, or out as a DELETE intent when it is not bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(index);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", audioItem.uri);

            startService(intent);
          }
          else
          {
            this.audioCacheService.delete(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the screen in order: inflate the control bar, wire the buttons, prepare the list,
   * restore saved state, read launch extras and then pick the playlist source.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio562038_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);

      // The inflated controls keep their own id. The stub is hidden if inflation gives nothing.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }

    }

    if (this.playButton == null)
    {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null)
    {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setOnClickListener(this);
    }
    View stop = findViewById(R.id.stop);
    if (stop != null)
    {
      stop.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView, because later code reads recyclerView without
    // null checks.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.labelResId == -1) {
      this.labelResId = AppInfo.getNameResId(this);
    }

    boolean gettingTrackInfo = false;

    // A saved pendingItem marks a track-info fetch cut off by recreation; the managed progress
    // dialog comes back and its onPrepareDialog restarts the fetch.
    if (savedInstanceState != null)
    {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null)
      {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

      this.statusText = savedInstanceState.getString("StatusText");
      // The saved title is put back at once, so it shows before the service reconnects.
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }
    }

    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // -1 when the extra is absent.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // A restored activity or one opened from a notification does not autoplay track 0.
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

    // A load or expand already running in the manager is left to finish. needRefreshAction
    // follows expandability only on a fresh start, because the saved state restores it otherwise.
    if (Audio562038_PlaylistManager.isLoading(this))
    {
      if (savedInstanceState == null)
      {
        this.playlistExpandable = (this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio562038_track_types, R.array.Audio562038_track_files));
      }

      // The spinner resumes only for an expand in flight, not for a plain load.
      if (Audio562038_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562038_track_types, R.array.Audio562038_track_files);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;

        // Max age is one day. It drops to 0 when the track-info dialog is open
        // or being fetched across a restart.
        startPlaylistLoad((!this.showingTrackInfo) && (!gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Lists that need no expanding are built synchronously from the four resource arrays with
        // the stored modes and shown at once; refreshAdapter can autoplay only if the service has
        // already connected, and otherwise onServiceConnected does it.
        Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
        builder1.name = "Audio562038/playlist_0";

        Playlist.PlaylistBuilder builder2 = builder1.addTracks(this, R.array.Audio562038_track_files, R.array.Audio562038_track_titles, R.array.Audio562038_track_descriptions, R.array.Audio562038_track_types);

        builder2.loadMode = Playlist.LoadMode.AUTOMATIC;

        builder2.shuffleMode = getShuffleMode();

        builder2.repeatMode = getRepeatMode();

        builder2.ownerClassName = getClass().getName();

        this.playlist = builder2.build();

        refreshAdapter();
      }

    }

    // Hardware volume keys control media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    // "window" is the WindowManager service name.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

    if (display != null)
    {
      this.lastRotation = display.getRotation();
    }
    // -1 asks applyTheme for the toolbar theme's text color; onToolbarSwatchReady may apply again
    // with a swatch color later.
    applyTheme(-1);
  }

  /**
   * Managed dialogs: 3 is an indeterminate progress dialog while track info is fetched, whose
   * cancel stops the task; 2 is the info dialog, whose fields onPrepareDialog fills on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 3:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dlg)
        {
          // With no task in flight the dialog just closes, without removeDialog.
          if (Audio562038.this.pendingTask != null)
          {
            Audio562038.this.pendingTask.cancel(true);
            Audio562038.this.pendingTask = null;
            Audio562038.this.pendingItem = null;
            Audio562038.this.removeDialog(3);
          }
        }
      });
      dialog = progress;
      break;
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Audio562038.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          Audio562038.this.showingTrackInfo = false;
        }
      }).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Share is pinned to the toolbar when enabled and removed otherwise; the refresh entry stays
   * only when needRefreshAction is set, keeps a reference for the spinner and replays a spinner
   * requested earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share is kept on the toolbar.
    if (this.shareMenuShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshPending)
        startRefreshAnimation();
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Loads the content ad again once the base class reports the delayed ad load.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  /**
   * Cancels a running info fetch and drops the pending item and the service reference.
   */
  @Override
  public void onDestroy() {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * handled stays false for the shuffle entries and, without a playlist, for the repeat entries,
   * so those also reach the base class; share builds its intent in the switch and starts it
   * afterwards.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled = false;

    Intent shareIntent = null;

    switch (itemId)
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    // Share text: with a track in the service, its now-playing text (unless empty or the no-track
    // string) plus a shareable uri; else the playlist's selected item through describeTrack; else
    // the app name. Example: now-playing "Song" and shareable uri u give listening_to("Song"), a
    // space and u.
    case R.id.share:
      String info = "";

      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          info = getString(R.string.listening_to, title);
        }

        AudioItem item1 = this.audioService.getCurrentItem();
        if ((item1 != null) && (item1.hasShareableUrl()))
        {
          if (info.length() > 0) {
            info = info + " ";
          }
          info = info + item1.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        AudioItem item1 = this.playlist.getCurrentItem();
        info = describeTrack(item1);
      }

      if (info.length() == 0)
      {
        info = getString(R.string.listening_to, AppInfo.getAppName(this, this.labelResId));
      }

      shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", info);

      break;
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(svcIntent);
      }
      handled = true;

      break;
    // The list position is saved first so refreshAdapter scrolls back to it when the expanded list
    // arrives.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      handled = true;

      Analytics.logEvent("Audio", "Refresh", "Audio562038");
    }

    if ((!handled) && (shareIntent != null))
    {
      handled = true;
      startActivity(shareIntent);
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Saves the scroll position each time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingConfig = false;
  }

  /**
   * Fills dialog 2 from the track-info fields, hiding each heading, rule and text whose value is
   * empty, and for dialog 3 starts the fetch that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    default:
      break;
    case 2:
      TextView textView = null;
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          // A missing title shows the no-title string rather than an empty line.
          textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Scrolling is posted so it runs after the dialog lays out its text; only the
            // description section restores trackInfoScrollY.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable()
              {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio562038.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
      break;
    case 3:
      final AudioItem item = this.pendingItem;
      // No pending item means nothing to fetch; dialog 3 closes on the next handler pass with a
      // cancelled toast.
      if (item == null)
      {
        if (this.handler != null)
          this.handler.post(new Runnable()
          {
            @Override
            public void run() {
              Audio562038.this.removeDialog(3);
              Toast.makeText(Audio562038.this, R.string.error_task_has_been_cancelled, Toast.LENGTH_LONG).show();
            }
          });
      }
      else if (item.type.isLive())
      {
        // Live streams use ArtworkLoadTask on the uri unless that uri failed before, in which case
        // the dialog shows at once with the empty result.
        if (isNewHtml(item.uri))
        {
          this.pendingItem = item;
          ArtworkLoadTask.ResultListener listener = new ArtworkLoadTask.ResultListener()
          {
            @Override
            public void onResult(LoadResult result)
            {
              Audio562038.this.showTrackInfo(item, result);
            }

            @Override
            public void onError(String uri, int code)
            {
              // The unreadable status page is remembered, so it is not fetched again. onResult
              // follows with an empty result.
              Audio562038.this.lastHtml = uri;
            }
          };
          ArtworkLoadTask task = new ArtworkLoadTask(listener);

          this.pendingTask = task;
          task.execute(item.uri);
        }
        else
        {
          showTrackInfo(item, LoadResult.empty());
        }
      }
      else
      {
        this.pendingItem = item;
        AudioInfoTaskResultReceiver listener = new AudioInfoTaskResultReceiver()
        {
          @Override
          public void onTrackInfoLoaded(LoadResult result)
          {
            Audio562038.this.showTrackInfo(item, result);
          }
        };
        // Bundled assets are read by TrackInfoTask from an asset descriptor, anything else by
        // AudioInfoTask from the uri.
        if (item.isAsset())
        {
          TrackInfoTask task = new TrackInfoTask(listener);
          this.pendingTask = task;
          try
          {
            // Asset paths get the playlist folder as a prefix when one is set. A missing asset
            // clears the pending fetch, closes dialog 3 and shows a toast.
            String fileName = item.uri;
            String directory = this.playlist != null ? this.playlist.folder : null;
            if ((directory != null) && (!"".equals(directory)))
            {
              fileName = directory + "/" + fileName;
            }

            AssetFileDescriptor afd = getAssets().openFd(fileName);

            task.execute(afd);
          }
          catch (IOException ex)
          {
            ex.printStackTrace();

            this.pendingTask = null;
            this.pendingItem = null;

            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Audio562038.this.removeDialog(3);
                  Toast.makeText(Audio562038.this, R.string.error_asset_does_not_exist, Toast.LENGTH_LONG).show();
                }
              });
            }
          }

        }
        else
        {
          AudioInfoTask task = new AudioInfoTask(listener);
          this.pendingTask = task;
          task.execute(item.uri);
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes before the menu shows; a missing
   * submenu or entry is skipped.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem subm = null;

    subm = menu.findItem(R.id.shuffle_mode);
    if (subm != null)
    {
      SubMenu subMenu = subm.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        int id = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    subm = menu.findItem(R.id.repeat_mode);
    if (subm != null)
    {
      SubMenu subMenu = subm.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeat)
        {
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case OFF:
          id = R.id.repeat_mode_off;
        }

        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the menu types 1 to 3. Type 3 maps to the alarm sound type. The stored
    // fields are reset afterwards whatever the outcome.
    switch (requestCode)
    {
    case 1:
      // An empty grantResults array, as on an interrupted request, counts as a refusal.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.permissionTrack, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.permissionType = -1;
    this.permissionTrack = -1;
  }

  /**
   * For expandable lists, refreshes ads and reloads the list by the manager's saved status:
   * EXPANDED expands again, SAVED loads with a one-day age, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Audio562038_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

  /**
   * Marks that a configuration change is under way; onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is captured only while the info dialog
   * is showing, and pendingItem only while a fetch is running.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    // lastHtml is stored even when null.
    outState.putString("LastBad7Html", this.lastHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);

    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback and cache services, registers each of the four local receivers once and
   * refreshes the controls; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    this.streamType = PodcastPreferences.getPlayerType(this);

    // serviceStarted stops a second bind while the first is still
    // connecting. The START action is in the bind intent.
    if ((!this.serviceBound) && (!this.serviceStarted))
    {
      this.serviceStarted = true;
      Intent svcIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START", null, this, AudioService.class);

      String key = "com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE";

      int playerType = 0;
      svcIntent.putExtra(key, playerType);

      // BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
      // in audioConnection.
      bindService(svcIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      // cacheBound takes bindService's return value, true once the bind is requested, so the
      // connection may still be pending.
      this.cacheBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Listens for state, now-playing text, position, track change and error broadcasts from the
    // playback service.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);

    }

    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();

      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);

    }

    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_SAVED");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.ERROR");

      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();

      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);

    }

    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.LOADED");
      // Adds the eight other cache broadcast actions by suffix, nine in all with LOADED.
      for (String name : new String[] { "SAVED", "CANCELLED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE" })
        filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast." + name);
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }

    // Before the playback service connects this shows the idle controls; onServiceConnected
    // refreshes again.
    refreshPlaybackState();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless a save is running, cancels the sync pass,
   * unbinds both services, unregisters every receiver and drops cached views.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if ((this.playlistExpandable) && (!Audio562038_PlaylistManager.isSaving(this)))
    {
      savePlaylist();
    }

    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // titleView and seekBar are looked up again on next use.
    this.titleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * color -1 means no swatch, leaving the control bar background alone; the text color becomes the
   * active tint, with -1 again meaning the toolbar theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      this.toolbarColor = color;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyTheme(textColor);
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
   * Redraws the track rows on every cache broadcast it receives, and may first start a sync pass.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Cache changes redraw the rows. Other than a status change, they also start a sync pass
      // unless one is still running; a status change comes from such a pass.
      if ((!"com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
        && ((Audio562038.this.cacheSyncTask == null) || (Audio562038.this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)))
      {
        Audio562038.this.cacheSyncTask = new CacheSyncTask();
        Audio562038.this.cacheSyncTask.owner = Audio562038.this;
        Audio562038.this.cacheSyncTask.execute();
      }
      RecyclerView.Adapter adapter = Audio562038.this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Ignores every broadcast while the service is not on this playlist. State changes update
   * controls and blinking and redraw rows; position, now-playing text and error broadcasts update
   * the seek bar, time and title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio562038.this.isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action))
      {
        String message = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");

        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
        switch (state)
        {
        // Stopped blanks a real title but leaves the no-track text in place.
        case Stopped:
          if (Audio562038.this.seekBar == null)
            Audio562038.this.seekBar = ((SeekBar)Audio562038.this.findViewById(R.id.seekbar));
          if (Audio562038.this.seekBar != null)
            Audio562038.this.seekBar.setProgress(0);
          Audio562038.this.setCurrentTime("0:00");
          Audio562038.this.updatePlayControls(false);
          Audio562038.this.stopBlinking();
          if ((Audio562038.this.statusText == null) || (Audio562038.this.statusText.equals(Audio562038.this.getString(R.string.no_track)))) break;
          Audio562038.this.setTrackTitle("");
          break;
        case Preparing:
          if (Audio562038.this.audioService != null)
          {
            String title = Audio562038.this.audioService.getNowPlayingText();
            Audio562038.this.setTrackTitle(title);
          }
          Audio562038.this.updatePlayControls(true);
          Audio562038.this.stopBlinking();
          if (Audio562038.this.seekBar != null)
            Audio562038.this.seekBar.setProgress(0);
          Audio562038.this.setCurrentTime("0:00");
          break;
        case Playing:
          Audio562038.this.refreshPlaybackState();
          Audio562038.this.updatePlayControls(true);
          Audio562038.this.stopBlinking();

          break;
        // Paused starts the blink of the time label.
        case Paused:
          Audio562038.this.updatePlayControls(false);
          if (Audio562038.this.blinker != null) {
            Audio562038.this.blinker.start();
          }
        }

        RecyclerView.Adapter adapter = Audio562038.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        int position;
        if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio562038.this.seekBar != null)
          {
            position = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);

            Audio562038.this.seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            Audio562038.this.setCurrentTime(time);
          }
        }
        else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlaying = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");

          // Empty text becomes the no-track string; while the service is stopped and a real title
          // shows, the title is blanked instead.
          if ((nowPlaying == null) || (nowPlaying.length() == 0))
          {
            nowPlaying = Audio562038.this.getString(R.string.no_track);
          }
          else if ((Audio562038.this.audioService != null) && (Audio562038.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio562038.this.statusText != null) && (!Audio562038.this.statusText.equals(Audio562038.this.getString(R.string.no_track))))
          {
            nowPlaying = "";
          }

          Audio562038.this.setTrackTitle(nowPlaying);
        }
        else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");

          if (message != null)
          {
            Audio562038.this.setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the manager's
   * current one, give it the stored modes, sync the service and redraw; NOT_LOADED falls back to
   * expanding; an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced: true when the service has no list or holds one
        // equal to the old activity list, so it should follow the new one.
        boolean wasPlayingThisPlaylist = (Audio562038.this.audioService != null) && ((Audio562038.this.audioService.getPlaylist() == null) || (Audio562038.this.audioService.getPlaylist().isSameAs(Audio562038.this.playlist)));

        Playlist.RepeatMode repeatMode = Audio562038.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio562038.this.getShuffleMode();
        Playlist playlist = Audio562038_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio562038.this.playlist = playlist;
          Audio562038.this.playlist.repeatMode = repeatMode;
          Audio562038.this.playlist.shuffleMode = shuffleMode;

          Audio562038.this.syncServicePlaylist(Audio562038.this.playlist);
          Audio562038.this.refreshAdapter();
          Audio562038.this.updateShuffleIcon(Audio562038.this.getShuffleMode());
          Audio562038.this.updateRepeatIcon(Audio562038.this.getRepeatMode());

          // The expand branch has no such step, since expandPlaylist asks the manager to save
          // after expanding.
          Audio562038.this.savePlaylist();
          if (wasPlayingThisPlaylist)
          {
            Audio562038.this.audioService.setPlaylist(Audio562038.this.playlist);
            Audio562038.this.audioService.trackIndex = 0;
          }
          // Redraws the controls for the new list and restarts the blink if the service is paused
          // on it.
          Audio562038.this.refreshPlaybackState();
          if (Audio562038.this.audioService != null) {
            if ((Audio562038.this.isPlayingThisPlaylist()) && (Audio562038.this.audioService.getState() == AudioService.PlaybackState.Paused))
            {
              if (Audio562038.this.blinker != null)
                Audio562038.this.blinker.start();
            }
          }
        }
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio562038.this.expandPlaylist();
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean wasPlayingThisPlaylist = (Audio562038.this.audioService != null) && ((Audio562038.this.audioService.getPlaylist() == null) || (Audio562038.this.audioService.getPlaylist().isSameAs(Audio562038.this.playlist)));
        Playlist.RepeatMode repeatMode = Audio562038.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio562038.this.getShuffleMode();

        Playlist playlist = Audio562038_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio562038.this.playlist = playlist;
          Audio562038.this.playlist.repeatMode = repeatMode;
          Audio562038.this.playlist.shuffleMode = shuffleMode;

          Audio562038.this.syncServicePlaylist(Audio562038.this.playlist);
          Audio562038.this.refreshAdapter();
          Audio562038.this.updateShuffleIcon(Audio562038.this.getShuffleMode());
          Audio562038.this.updateRepeatIcon(Audio562038.this.getRepeatMode());

          if (wasPlayingThisPlaylist)
          {
            Audio562038.this.audioService.setPlaylist(Audio562038.this.playlist);
            Audio562038.this.audioService.trackIndex = 0;
          }
        }
        Audio562038.this.stopRefreshAnimation();
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562038.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");

        if (statusString != null)
        {
          // valueOf throws for an unknown status string.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_EXPANDING:
            Audio562038.this.stopRefreshAnimation();
          }

        }

      }

    }

  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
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

  /**
   * Background pass that brings the cache entries of every playlist item in line with the files on
   * storage and, when the playback service is bound, with what it is playing. owner must be set
   * before execute; the result is a Boolean telling onPostExecute whether rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio562038 owner;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((this.owner.playlist != null) && (this.owner.audioCacheService != null))
      {
        boolean storageAvailable = CachePrefs.isStorageAvailable();

        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

        // With the playback service bound, each item also has its playing status checked.
        if (this.owner.audioService != null)
        {
          boolean matchesSvcList = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());

          // When the service plays another list, matchesSvcList is false, which alone keeps the
          // current-track branch below from running.
          AudioItem current = matchesSvcList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

          int max = this.owner.playlist.size();
          // isCancelled is checked per item, so onStop's cancel ends the loop early.
          for (int i = 0; (i < max) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (this.owner.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                // Downloaded entries only ever lose the downloaded flag here, when storage is
                // unavailable or the cached file is gone. Other DOWNLOADED entries get the flag
                // confirmed or drop back to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)))
                  {
                    this.owner.audioCacheService.setDownloadedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))
                  {
                    this.owner.audioCacheService.setDownloadedFlag(uri, true);
                  }
                  else
                  {
                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }

                  changed = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                // With auto-download on, a QUEUED item that is downloadable and not live is handed
                // to downloadFile.
                if ((downloadAllowed) && (status == CacheItem.CacheItemStatus.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLive()))
                  {
                    this.owner.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) && ((!matchesSvcList) || (!isCurrent)))
                {
                  this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);

                  changed = true;
                }

              }

              // The current track's status mirrors the service, even when it had no cache entry:
              // STREAMING or PLAYING while playing, PAUSED while paused; a stopped service leaves
              // it as is.
              if ((matchesSvcList) && (isCurrent))
              {
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                  {
                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                  }
                  else
                  {
                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                  }
                  changed = true;
                } else if (this.owner.audioService.isPaused())
                {
                  this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int max = this.owner.playlist.size();
          for (int i = 0; (i < max) && (!isCancelled()); i++)
          {
            AudioItem item = this.owner.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.owner.audioCacheService.hasEntry(uri))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  this.owner.audioCacheService.setDownloadedFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))
                  {
                    this.owner.audioCacheService.setDownloadedFlag(uri, true);
                  }
                  else
                  {
                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService service = this.owner.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws only when the pass changed something and was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
