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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the player buttons and the row click and row context-menu
 * listener for TrackAdapter; refreshAdapter passes this activity as the adapter's first three
 * constructor arguments.
 */
public class Audio562088
  extends AndromoActivity
  implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
  private static boolean enabled = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Holds the last swatch color from onToolbarSwatchReady, which paints the music controls bar
   * with it.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
   * compare it with the no_track string to tell a placeholder from a real title, and it is saved
   * and restored under "StatusText".
   */
  private String statusText;
  /**
   * Set from the LocalBinder in onServiceConnected and cleared only in onDestroy, so it stays set
   * after onStop unbinds; each use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True while a cache binding exists or was requested: onStart stores bindService's result here,
   * so a failed bind is tried again on the next onStart.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate, before onStart registers the receivers with it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs: startCacheSync cancels the previous task before replacing it, and
   * onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog and
   * onSaveInstanceState look up its child views.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's ScrollView in pixels; read from the view on save, applied
   * after the description is filled, and set to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 shows: fillTrackInfo sets them, onPrepareDialog
   * renders them, and they survive recreation through the bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to choose a lookup,
   * and it is saved as a Parcelable so a recreated screen counts as still fetching.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when results are shown.
   */
  TrackInfoTaskHolder pendingTask;
  /**
   * Compared with a live item's uri by isDifferentFromLast and carried across recreation under
   * "LastBad7Html"; volatile makes a write from any thread visible to the others.
   */
  volatile String lastHtml;
  /**
   * True when the track resources need expanding by the playlist manager service; it picks loading
   * over building in onCreate and turns on saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Request to play from the first track, set only on a fresh launch that did not come from a
   * notification; refreshAdapter or onServiceConnected consumes it once the list and the service
   * are both present.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, kept only when needRefreshAction is set; startRefreshAction puts a
   * progress layout in it as its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
   * start the spinner later.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, and saved so a
   * recreated screen shows the dialog again.
   */
  boolean showingTrackInfo;
  /**
   * This screen's list. It can be a different object from the service's list, so code compares the
   * two with isSameAs rather than by reference.
   */
  private Playlist playlist;
  private AudioCacheApi metadataTask;
  /**
   * Views cached on first lookup; onStop drops seekBar and trackTitleView so they are found again
   * when the screen comes back.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * String resource id of the app name, -1 until onCreate resolves it; used for the share text
   * when a track gives none.
   */
  int appNameId = -1;
  /**
   * -1 means no ringtone request is pending. Types 1, 2 and 3 stand for ringtone, notification
   * sound and alarm, and the pair survives the permission dialog and the write-settings screen
   * until a callback uses or drops it.
   */
  private int permissionRequestType = -1;
  private int permissionRequestIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, created on first use.
   */
  private Toast toast = null;
  /**
   * Starting values only; applyThemeColor, called from onCreate and onToolbarSwatchReady, replaces
   * both.
   */
  private int accentColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * serviceStarted marks an audio bind request in flight, so onStart does not bind again before
   * onServiceConnected sets serviceBound; playTrack sets it too when it binds. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * The first four flags gate both the context menu entries and their handlers in
   * onContextItemSelected; showShareAction gates the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Blink phase of the current-time view; flipped on each blinker tick.
   */
  private boolean titleVisible = false;
  /**
   * Created with the activity, so it posts to the main thread's Looper; dialog work from lookup
   * callbacks is posted through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row to play on launch from the "AutoPlayTrack" extra, -1 for none; reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be the LocalBinder given out by AudioService; the null checks below cover
      // a reference that yields null.
      audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      serviceBound = true;
      // The controls are drawn before the list hand-over below, using whatever list the service
      // held on connect.
      refreshPlaybackUi();
      // A rebind while this list's track is paused restarts the blinking time, so the paused state
      // shows again after returning to the screen.
      if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases: the service holds an equal non-empty list, and this screen adopts the
        // service's object so both share one index and state; the service holds no list or an
        // empty one, and it gets this screen's; or it holds a different list, which is left
        // untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Each hand-over in this class also sets trackIndex to 0.
            audioService.trackIndex = 0;
            audioService.setAutoResume(shouldAutoStart());
            // The adapter is pointed at the adopted object as well, so list and rows use one
            // instance.
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoResume(shouldAutoStart());
        }
        // A track named by the launching intent wins over the plain request to play from the
        // start. The flag that fired is cleared, so auto-play runs at most once per bind. As in
        // refreshAdapter, playback starts only while the service is idle (stopped), or paused on a
        // different playlist.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Example: service stopped gives idle; paused on another screen's list gives idle; paused
        // on this list is not idle, so a paused track is not restarted; playing is never idle.
        boolean idle = (audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist));
        if (autoPlayTrack >= 0)
        {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (idle) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators come from saved preferences first, then the list, then the service.
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same cast as the audio connection: the binder must be a LocalBinder.
      cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      cacheBound = true;
      // The cache file is selected and the per-screen cache file name passed to mergeAndDelete
      // before the first sync, so startCacheSync works against the selected cache.
      cacheService.selectCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio562088_cache.dat");
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // metadataTask is dropped together with the cache binding.
      metadataTask = null;
    }
  };
  // Toggles the current time view while playback is paused.
  private TitleBlinker blinker = new TitleBlinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing until the time view has been looked up. Each tick flips between VISIBLE
      // and INVISIBLE; INVISIBLE keeps the layout space, so the row does not shift.
      if (currentTimeView != null)
      {
        if (titleVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleVisible = !titleVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing without a service or seek bar; with no repost the loop then ends until
      // refreshPlaybackUi posts it again.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // getPosition returns -1 when unknown; the bar gets -1, which ProgressBar clamps to 0,
          // and the text shows "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Reposts itself one second later only while the service reports playing, so a pause
            // or stop ends the loop.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
      }
    }
  };
  
  // Constant flag: the service never resumes on its own when it gets this screen's list.
  private static boolean shouldAutoStart()
  {
    return false;
  }
  
  /**
   * Builds the listening_to share text for a track. With title T, artist A, album B and year Y the
   * body is "T (A, B, Y)"; album and year alone give "T (B, Y)", and year alone gives "T (Y)".
   * Shareable items get a space and the URI appended. An item without a title falls back to its
   * bare URI, and a null item or an empty body gives "".
   */
  private String getTrackDescription(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      // With no title, the bare uri becomes the text, and a missing uri leaves it empty.
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          // Trace with artist "A", no album and year "2001": details goes "T (" then "T (A" then
          // "T (A, 2001", and the closing parenthesis gives "T (A, 2001)". With no artist, album
          // or year the title stays bare.
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a shareable item yields title, a space and the uri, as
        // in "T (2001) U"; otherwise the title alone.
        text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    // The empty result lets callers put in the app name instead.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }
  
  /**
   * Stores the request first, because the rationale dialog and the system permission prompt finish
   * in callbacks that read the stored pair. With permission already granted the sound is set at
   * once and the pair cleared; otherwise the pair stays pending until a callback handles it.
   */
  private void checkStoragePermissionThenSet(int type, int index)
  {
    permissionRequestType = type;
    permissionRequestIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale is shown only when the platform asks for one, through showConfirmDialog; OK
      // then requests the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any other answer drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              permissionRequestType = -1;
              permissionRequestIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              // The stored type is the request code, so onRequestPermissionsResult can route the
              // answer to case 1, 2 or 3.
              ActivityCompat.requestPermissions(Audio562088.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestType);
              return;
            default: 
              permissionRequestType = -1;
              permissionRequestIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Back or a touch outside drops the request just like Cancel.
            permissionRequestType = -1;
            permissionRequestIndex = -1;
          }
        });
        return;
      }
      // Direct request with the type as request code, for the same routing.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Maps this class's types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
    // TYPE_NOTIFICATION, 3 to TYPE_ALARM, which is 4; any other type sets nothing.
    switch (type)
    {
    case 1: 
      setRingtone(index, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtone(index, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist JSON. maxAge is in milliseconds:
   * onCreate passes one day, or 0 while track info is showing or being fetched. The
   * result arrives through PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    // The action and extras name the file to read; the playlist manager service answers by
    // broadcast, not by return value.
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.LOAD", null, this, Audio562088_PlaylistManager.class);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562088_playlist.json");
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Copies a lookup result into the trackInfo fields that onPrepareDialog reads. An empty result
   * is recognised by identity with LoadResult.empty(). Artist, album and year come from the item,
   * so those dialog sections stay hidden when it has none.
   */
  private void fillTrackInfo(AudioItem item, LoadResult result)
  {
    String status;
    // LoadResult.empty() is compared by identity, so only that instance counts as no result.
    if ((result != null) && (result != LoadResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With item title "T" and song title "S" the title becomes T, two line separators, then S;
      // an empty song title leaves T alone.
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
      // Five lines joined by the system line separator: online or offline, current and unique
      // listeners, peak, max and bitrate; online is any non-zero value.
      status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator
        + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator
        + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator
        + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      status = "";
    }
    // An empty status string hides the stream section in onPrepareDialog.
    trackInfoShoutcast = status;
    trackInfoArtist = item.artist;
    trackInfoAlbum = item.album;
    trackInfoYear = item.year;
    trackInfoDescription = item.description;
  }
  
  void showTrackInfo(final AudioItem item, final LoadResult result)
  {
    // The fetch counts as finished at once, before the posted work runs.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog (3) is removed rather than dismissed, so the next request
          // recreates it; then fields are filled, scroll reset and the info dialog (2) opened,
          // whose onPrepareDialog renders the fields.
          removeDialog(3);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // SHUFFLE keeps the current drawable and only switches the tint to the accent color;
    // SEQUENTIAL restores the shuffle icon in the inactive color, as does any other mode.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = accentColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    // The local list is updated first and shuffled at once when shuffle turns on.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled only when there is no local list or hasSameOrder reports a
      // different order, so a list shared with this screen and just shuffled is not shuffled twice
      // when the orders match.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored by enum name; loadShuffleModePref reads it back with valueOf, so renaming a
        // constant makes old stored values throw.
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously before the toast.
        editor.commit();
      }
    }
    // Menu callers pass null and get no toast; button callers pass a message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // OFF uses the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the accent
    // color, ALL_TRACKS the repeat icon in the accent color; other modes fall back to the inactive
    // repeat icon.
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service gets the mode through its setter and the local list through its field; both are
    // updated even when they hold different lists.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // The one click listener gets both buttons, so callers tell OK from Cancel by the which
    // argument; back or an outside touch goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service's
   * playlist is this screen's.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Example: the service is playing another screen's list, so playing is true but showPause is
    // false and play stays visible here.
    boolean showPause = (playing) && (isCurrentPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  private boolean isCachedFilePresent(String path)
  {
    // Also runs on CacheSyncTask's background thread. False without a bound cache or a non-empty
    // name; otherwise the name is mapped to a path by the cache service and the file checked on
    // disk.
    return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(cacheService.getCachedFilePath(path)).exists());
  }
  
  // Clears the pending track-info fetch
  void resetTrackInfo()
  {
    pendingTask = null;
    pendingItem = null;
  }

  // The track-info dialog opens at its top
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  // The dialog's views are filled when it is prepared
  void refreshTrackInfoDisplay()
  {
  }

  private boolean isDifferentFromLast(String uri)
  {
    // A null uri is never different; a null lastHtml with a real uri is, since equals(null) is
    // false.
    return (uri != null) && (!uri.equals(lastHtml));
  }
  
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  /**
   * Write-settings access is not asked through a system permission prompt: OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * from there.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    permissionRequestType = type;
    permissionRequestIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          permissionRequestType = -1;
          permissionRequestIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.prilato.TheChainsmokers.CloserftHalsey"));
          startActivityForResult(intent, 50);
          return;
        default: 
          permissionRequestType = -1;
          permissionRequestIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestType = -1;
        permissionRequestIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist loaded)
  {
    // Without a service or a loaded list nothing happens.
    if ((audioService != null) && (loaded != null))
    {
      Playlist current = audioService.getPlaylist();
      // A service with no list gets the loaded list directly.
      if (current != null)
      {
        Playlist.reset();
        // When the service's list matches this screen's, the index lookup is skipped and only the
        // state copy and hand-over run. Otherwise the service must hold a list equal to the loaded
        // one, or the method leaves the service alone.
        if (!current.matches((Object)playlist))
        {
          if (!current.isSameAs(loaded)) {
            return;
          }
          // The current index is kept if its item is the one the service is on; otherwise the
          // service's item is found in the loaded list by item, then by uri. Example: the loaded
          // list moves the service's track from index 2 to 5, and the lookup finds 5.
          int index = current.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = loaded.indexOf(currentItem);
              if (index == -1) {
                index = loaded.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the loaded list's own index.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded list takes on the service's playback state before the hand-over.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.trackIndex = 0;
    }
  }
  
  /**
   * Reuses one short Toast, so a new message replaces the previous text.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // Created with empty text on first use; later calls only change the text, so a new message
      // replaces the shown one.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void applyThemeColor(int color)
  {
    // -1 asks for the toolbar theme's primary text color; without a toolbar theme the accent color
    // stays as it was.
    if (color == -1)
    {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    // The inactive color starts equal to the accent and is derived from it when the toolbar theme
    // exists.
    inactiveColor = accentColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
    }
    // Playback controls, title and times take the accent color; the shuffle and repeat buttons
    // start inactive until updateModeIndicators tints them by mode.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(accentColor);
    }
  }
  
  /**
   * type is a RingtoneManager type (1, 2 or 4). Checks run in order: external storage, playlist,
   * valid index, not a live stream, and telephony for ringtones. Each failure shows a long toast
   * and stops. The actual work is left to SetRingtoneService.
   */
  private void setRingtone(int index, int type)
  {
    // The first failing check decides the message, e.g. a live stream at a valid index gets
    // unable_to_set_live_stream even on a device without telephony.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Devices without telephony can still set notification and alarm sounds; only the
          // ringtone type is refused.
          if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service gets the item, the playlist folder and the type; its result broadcasts
          // reach SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    // Looked up on first use and cached; onStop does not drop this view.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  private void playTrack(int index)
  {
    // The local index moves even if playback does not start below.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // recyclerView is read without a null check, so this must run after onCreate has set it.
    TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at the index and the service reference
    // exists.
    if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi's title condition true, so the new
      // track's title is fetched from the service.
      trackTitleView = null;
      // When not bound, binding with BIND_AUTO_CREATE leads to onServiceConnected, which
      // refreshes the UI; when bound, the refresh happens here.
      if (!serviceBound)
      {
        serviceStarted = true;
        // Binding uses the play intent; onServiceConnected then refreshes the UI and may
        // auto-play.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  private String getRingtoneTypeName(int type)
  {
    int nameId;
    // The alarm type is checked first, then ringtone and notification; any other value throws,
    // e.g. type 7 gives "Invalid type: 7".
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        nameId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }
  
  private void setTrackTitle(String title)
  {
    // The text is stored even when no title view exists, so saved state keeps it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void expandPlaylist()
  {
    // The builder makes a list with no tracks, only id, load mode, modes and owner class; it is
    // stored as the manager's current list, and the resource arrays in the extras give the tracks
    // to expand.
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562088_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same id as the list built in onCreate.
    builder.id = "Audio562088/playlist_5";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio562088_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562088_track_files);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562088_track_titles);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562088_track_descriptions);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562088_track_types);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562088_playlist.json");
    // Asks the manager to save after expanding; the result arrives as PLAYLIST_EXPANDED or ERROR.
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    startRefreshAction();
  }
  
  private void refreshAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once; later calls only swap its list, so row views are kept.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562088));
    }
    else
    {
      TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll is restored from the saved first row after each list change.
    restoreListPosition();
    // Auto-play waits until both the list and the service exist; whichever of this method and
    // onServiceConnected runs second acts on it.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only while the service is idle (stopped), or paused on a different
        // playlist. The request is cleared either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          // With neither request pending there is nothing to clear.
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // One fixed preferences file name, unlike getPreferences in restoreListPosition and
    // saveListPosition, which is keyed by this activity's class.
    return getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored preference wins. loadRepeatModePref returns null only when getPrefs does, and
    // with nothing stored it gives OFF from its default, so the list and service fallbacks apply
    // only without preferences.
    Playlist.RepeatMode mode = loadRepeatModePref();
    if (mode == null)
    {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode: preference, then the local list, then the service, then
    // SEQUENTIAL.
    Playlist.ShuffleMode mode = loadShuffleModePref();
    if (mode == null)
    {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private Playlist.RepeatMode loadRepeatModePref()
  {
    SharedPreferences preferences = getPrefs();
    // valueOf throws IllegalArgumentException if the stored string is not a constant name.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  private Playlist.ShuffleMode loadShuffleModePref()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  private void restoreListPosition()
  {
    // Defaults to the top row when nothing was saved.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }
  
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, for example an empty list or a row taller than the view;
      // the top row is stored then.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            // Besides the scroll row, the list's playback state name and current index are
            // recorded.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  private boolean isCurrentPlaylistPlaying()
  {
    // True whenever the service holds an equal list, whatever its playback state; callers use it
    // as "the service is on this screen's list".
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE
   * means none.
   */
  private boolean hasTelephony()
  {
    // "phone" is Context.TELEPHONY_SERVICE.
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is Environment.MEDIA_MOUNTED; any other state, such as read-only, counts as
    // unavailable.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  private void startRefreshAction()
  {
    boolean pending;
    // With the menu item present the progress layout is shown now; otherwise the request is kept
    // in startProgressWhenReady for onCreateOptionsMenu.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    startProgressWhenReady = pending;
  }
  
  private void hideRefreshAction()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    // Clearing the flag also stops a pending request from starting the spinner once the menu
    // appears.
    startProgressWhenReady = false;
  }
  
  private void refreshPlaybackUi()
  {
    // The seek bar is looked up afresh on every refresh rather than reused.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Controls are live only when the service is on this screen's list; otherwise the path below
      // resets them.
      if ((audioService != null) && (isCurrentPlaylistPlaying()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          // The bar's range is the track duration and its progress is passed to seekTo, so bar,
          // getPosition and seeking share one unit.
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no view is cached, nothing was set yet,
          // or the no_track placeholder is shown, so a title from a broadcast is not overwritten.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String text;
          if (position != -1)
          {
            seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the one-second progress loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while this list is current; the time text follows the
        // drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // No service or another screen's list: everything returns to the no-track state and rows are
      // redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  private void savePlaylist()
  {
    // The list travels through the manager's static current playlist rather than the intent, so it
    // is set before startService.
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.action.SAVE", null, this, Audio562088_PlaylistManager.class);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562088_playlist.json");
    Audio562088_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void updateModeIndicators()
  {
    // Each indicator follows getShuffleMode or getRepeatMode, so saved preferences win over the
    // list's fields.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  private void stopBlinking()
  {
    // The time view is made visible again, since stopping may leave it in its hidden phase.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    Analytics.logEvent("Audio", "Play", "Audio562088");
  }
  
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Group ids say which action and item ids carry the row, and onContextItemSelected reads both:
    // 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 19 cache and player actions.
    // Nothing is added for an invalid row.
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Info is offered only for a real item; a null item gets the generic header and no info
        // entry.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Cache entries only for downloadable items; liveness is checked when one is chosen.
      if ((item != null) && (item.isDownloadable()))
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        menu.add(19, position, 0, R.string.audio_context_menu_delete);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio562088_activity_title);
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
  
  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of possible parent screens come from a string-array resource.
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
    // The static checker decides whether the parent can be reached, with the "material" key.
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code requestWriteSettingsPermission uses for the settings screen; the
    // grant is read from canWriteSettings, not from resultCode.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // A still pending request resumes with the storage check, which may prompt again; a
        // refusal drops it.
        if ((permissionRequestType != -1) && (permissionRequestIndex != -1)) {
          checkStoragePermissionThenSet(permissionRequestType, permissionRequestIndex);
        }
      }
      else
      {
        permissionRequestType = -1;
        permissionRequestIndex = -1;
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
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      // Play hands this screen's list to the service and starts at the list's current index, or 0
      // without a list; PLAYER_TYPE 0 is sent as onStart does.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
        startService(intent);
        Analytics.logEvent("Audio", "Play", "Audio562088");
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // With the service on this list it moves tracks; otherwise only the local selection moves
      // and rows are redrawn, without sound.
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Reached only when no list exists.
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE from the current effective mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (getRepeatMode())
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // -1 is not a row position, so such items go to the base class.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Info: the item becomes pendingItem and dialog 3 opens; its onPrepareDialog starts the
    // lookup.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (ringtoneEnabled)
      {
        // Write-settings comes first, then storage; each step stores type and row so the flow
        // resumes after the user answers.
        if (canWriteSettings()) {
          checkStoragePermissionThenSet(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (notificationEnabled)
      {
        if (canWriteSettings()) {
          checkStoragePermissionThenSet(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (alarmEnabled)
      {
        if (canWriteSettings()) {
          checkStoragePermissionThenSet(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    case 4: 
      if (shareEnabled)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            String description = getTrackDescription(selected);
            // An item with no title or uri falls back to the listening_to text with the app name.
            String text = description.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : description;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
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
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    case 11: 
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        // Live and non-downloadable items are ignored.
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLive()))
        {
          // Each PendingIntent gets its own IdGenerator request code, so they do not replace each
          // other or earlier ones.
          int requestCode = IdGenerator.next();
          Playlist current = playlist;
          String title = selected.title;
          // The play intent names AudioService directly, with the row index, the playlist id, the
          // manager's prefs prefix, the title when present and a PendingIntent for the playlist
          // load intent.
          Intent playIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
          if (current != null) {
            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", current.id);
          }
          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX", Audio562088_PlaylistManager.getPrefsNamePrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
          }
          Intent loadIntent = Audio562088_PlaylistManager.createLoadIntent(this, "Audio562088_playlist.json");
          playIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlay != null)
          {
            // Bound: the cache service gets the PendingIntent in the download call. Unbound: the
            // same request goes as a DOWNLOAD intent with AUTOPLAY and the PendingIntent as
            // extras.
            if (cacheService != null)
            {
              cacheService.download(selected.uri, false, true, pendingPlay);
            }
            else
            {
              Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", pendingPlay);
              startService(downloadIntent);
            }
            Analytics.logEvent("Audio", "Play", "Audio562088");
            break;
          }
          // A null PendingIntent means nothing was started, reported by a toast.
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case 12: 
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if ((selected != null) && (selected.isDownloadable()) && (!selected.type.isLive()))
        {
          // Unbound, the download is sent as a DOWNLOAD intent with AUTOPLAY false; bound,
          // downloadFile is called.
          if (cacheService == null)
          {
            Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          cacheService.downloadFile(selected.uri);
        }
      }
      break;
    case 13: 
      // Cancel works only through a bound cache service.
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          cacheService.cancelDownload(selected.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      Analytics.logEvent("Audio", "Play", "Audio562088");
      break;
    case 16: 
      // Pause and stop act only when the row is this list's current track and the service is on
      // this list; other rows do nothing.
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.trackIndex = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.trackIndex = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean reset = false;
        // For the current track of this list the service seeks to 0 and the cached file size is
        // set to 0; for other rows only the size is set, and only when the cache is bound. Rows
        // are redrawn only if something was reset.
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.trackIndex = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setFileSize(playlist.getTrackUri(itemId), 0);
          }
          reset = true;
        }
        else if (cacheService != null)
        {
          cacheService.setFileSize(playlist.getTrackUri(itemId), 0);
          reset = true;
        }
        if (reset)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          // Unbound, deletion goes as a DELETE intent; bound, delete is called.
          if (cacheService == null)
          {
            Intent deleteIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            break;
          }
          cacheService.delete(selected.uri);
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Any handled group, even one that did nothing, reports the item consumed.
    return true;
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Needed before onStart registers receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio562088_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated layout keeps its own root id; onToolbarSwatchReady finds
      // it as R.id.music_controls.
      stub.setInflatedId(View.NO_ID);
      // If inflation gives no view the stub is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // The layout must contain the recycler, since it and later code use it without null checks;
    // fixed size tells RecyclerView that adapter changes do not change its own size.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1) {
      appNameId = AppInfo.getNameResId(this);
    }
    boolean gettingTrackInfo;
    if (bundle != null)
    {
      // A recreated screen counts as fetching info when the dialog was showing or a fetch was
      // pending.
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Spinner and refresh-item flags come back so the menu matches what was shown before.
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Example: a rotation restores a bundle, so autoPlayPending is false and nothing restarts; a
    // launch from a notification is also excluded.
    autoPlayPending = (bundle == null) && (!fromNotification);
    // While the manager is already expanding, no new request is made; only the flags are restored,
    // and the spinner started if it is busy loading.
    if (!Audio562088_PlaylistManager.isExpanding(this))
    {
      // An expandable list is loaded from the saved JSON; the result arrives through
      // PlaylistManagerReceiver.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio562088_track_types, R.array.Audio562088_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Max age 0 while track info is showing or being fetched, one day
        // otherwise.
        loadPlaylist((!showingTrackInfo) && (!gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio562088/playlist_5";
        // A plain list is built at once from four parallel resource arrays and shown; the service
        // is bound later in onStart, so auto-play is left to onServiceConnected.
        Playlist.PlaylistBuilder withTracks = builder.addTracks(this, R.array.Audio562088_track_files, R.array.Audio562088_track_titles, R.array.Audio562088_track_descriptions, R.array.Audio562088_track_types);
        withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClassName = getClass().getName();
        playlist = withTracks.build();
        refreshAdapter();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh launch both flags are recomputed from the resources; a restored bundle
        // already supplied them.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio562088_track_types, R.array.Audio562088_track_files);
      }
      if (Audio562088_PlaylistManager.isBusyLoading(this)) {
        startRefreshAction();
      }
    }
    // The volume keys change media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 starts with theme colors; onToolbarSwatchReady may recolor later.
    applyThemeColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not shown
    // again after recreation.
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate wait shown during a lookup.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops the task and removes the dialog so the next request recreates it;
          // with no task the dialog only closes.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  /**
   * The refresh item is kept only when needRefreshAction is set, and a
   * spinner request made before the menu existed starts here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With showShareAction the share item is always on the toolbar with the share icon; otherwise
    // it is removed.
    if (showShareAction)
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
    // Without needRefreshAction the refresh item is removed and refreshMenuItem cleared, so
    // spinner calls do nothing.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The ad is requested again into the same container.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // The running lookup is cancelled with interruption allowed, and the service reference is
    // dropped with the screen.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      // This entry only shows the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll row is saved first so refreshAdapter can restore it when the expanded list
      // arrives.
      saveListPosition();
      expandPlaylist();
      Analytics.logEvent("Audio", "Refresh", "Audio562088");
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        // Repeat entries need a list; without one they fall through to the base class.
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Text source order: the service's now-playing text plus a shareable uri when the service
      // has a track, whichever list that is; else the description of this list's current item;
      // else the app name.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        // The no_track placeholder is not shared as a title.
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = getTrackDescription(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The scroll row is saved on every pause so refreshAdapter can restore it.
    saveListPosition();
    retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup.
    if (id == 2)
    {
      // Each of the five sections shows its heading, rule and text only when its string is
      // non-empty, and is GONE otherwise.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty title shows the track_has_no_title string.
          titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the new text is laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 is prepared each time it is shown, so each showDialog(3) starts one lookup for
      // pendingItem.
      final AudioItem requested = pendingItem;
      if (requested != null)
      {
        // Live streams: a uri equal to lastHtml shows the info at once with no fetch; any other
        // runs an ArtworkLoadTask on the uri.
        if (requested.type.isLive())
        {
          if (isDifferentFromLast(requested.uri))
          {
            pendingItem = requested;
            ArtworkLoadTask.ResultListener streamCallback = new Audio562088TrackInfoResultListener(this, requested);
            ArtworkLoadTask streamTask = new ArtworkLoadTask(streamCallback);
            pendingTask = streamTask;
            streamTask.execute(requested.uri);
            return;
          }
          handler.post(new Audio562088ShowTrackInfoRunnable(this, requested));
          return;
        }
        pendingItem = requested;
        InfoListener callback = new Audio562088TrackInfoListener(this, requested);
        // Asset items are opened from the app's assets as a file descriptor; others go to
        // AudioInfoTask by uri.
        if (requested.isAsset())
        {
          TrackInfoTask assetTask = new TrackInfoTask(callback);
          pendingTask = assetTask;
          try
          {
            String uri = requested.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch is dropped and the info is shown without a
            // lookup result.
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio562088ShowTrackInfoRunnable(this, requested));
            }
            return;
          }
        }
        AudioInfoTask infoTask = new AudioInfoTask(callback);
        pendingTask = infoTask;
        infoTask.execute(requested.uri);
        return;
      }
      // With no pending item an error runnable is posted instead.
      if (handler != null) {
        handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        // Checks the submenu entry for the effective modes; anything but ONE_TRACK and ALL_TRACKS
        // checks repeat off.
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1, 2 and 3 are the types sent by checkStoragePermissionThenSet; a grant sets the sound
    // for the stored row, a denial does nothing.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending pair is cleared on every result, granted or not.
    permissionRequestType = -1;
    permissionRequestIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists react: EXPANDED triggers a new expansion, SAVED a load with a one-day
    // max age; other statuses do nothing.
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio562088_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Keys mirror the reads in onCreate; pendingItem is written only when set, so a missing key
    // means no fetch.
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The offset is read live from the dialog only while it is showing; otherwise no offset is
        // written and onCreate reads 0.
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds only if neither bound nor a bind is already in flight; the START intent with
    // PLAYER_TYPE 0 serves only for binding here.
    if ((!serviceBound) && (!serviceStarted))
    {
      serviceStarted = true;
      Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only if not present, and onStop unregisters and clears it, so
    // registrations pair with onStart and onStop.
    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter();
      // Seven cache actions share one prefix, e.g. the prefix followed by LOADED.
      for (String action : new String[] { "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ALREADY_IN_CACHE", "ERROR" }) {
        filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // The controls are drawn with whatever service reference is left; onServiceConnected redraws
    // once bound.
    refreshPlaybackUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable list is written back unless the manager is already saving.
    if ((playlistExpandable) && (!Audio562088_PlaylistManager.isBusySaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding clears serviceStarted too, so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (cacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    // The spinner is hidden and any pending spinner request dropped.
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // -1 means no swatch; the bar keeps its color but text colors still update.
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // textColor -1 falls back to the toolbar theme color inside applyThemeColor.
    applyThemeColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * Receives the playlist manager's results: LOADED and EXPANDED install the new list, NOT_LOADED
   * starts an expansion, ERROR may stop the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced: the service is updated below only if it exists and
        // holds no list or an equal one, so a service playing another screen's list is not
        // switched.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        // Modes are read before the new list replaces the old one, since getRepeatMode and
        // getShuffleMode may fall back to the current list; the loaded list then gets them.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio562088_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // A loaded list is written back through savePlaylist.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isCurrentPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list to load, so the resources are expanded instead.
        expandPlaylist();
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio562088_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        // Expansion ends the spinner even when no list arrived.
        hideRefreshAction();
        return;
      }
      // Only ERROR broadcasts are handled further, and only the ERROR_EXPANDING status stops the
      // spinner; valueOf throws on a status name it does not know.
      if ((!"com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562088.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_EXPANDING: 
            hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the seven cache broadcasts.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Any cache broadcast starts a new sync and redraws the rows now; the sync redraws again if
      // it changed states.
      startCacheSync();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Registered and cleared together with the other receivers in onStart and onStop.
   */
  private AudioCacheServiceReceiver cacheReceiver;
  
  // Brings the rows in line with the cache in the background
  private void startCacheSync()
  {
    // owner is set before execute, since doInBackground reads every field through it.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.owner = this;
    cacheSyncTask.execute();
  }
  
  /**
   * Receives the player's state, position, now-playing text, track and error broadcasts registered
   * in onStart.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another screen's list are ignored entirely.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");
        // valueOf throws if the state extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing counts as playing for the buttons; the bar and time restart at zero.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          // A real title is blanked on stop; the placeholder is left.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          // Playing redraws everything, which also restarts the progress loop.
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after each state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra gives 0.
          int position = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
          return;
        }
        return;
      }
      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no_track placeholder; a real text while the service is
        // stopped and a real title is shown becomes "".
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED is received but nothing is done; ERROR shows its message as the title.
      if ((!"com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED".equals(action)) && ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; the task reaches the activity's fields through it.
     */
    Audio562088 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the main thread and reads the activity's fields through owner. Without a list or
      // a bound cache nothing is checked and the result is false.
      Playlist current = owner.playlist;
      boolean changed = false;
      if ((current != null) && (owner.cacheService != null))
      {
        // Storage availability and the auto-download setting are read once per run.
        boolean storageAvailable = CachePrefs.isStorageAvailable();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // For another screen's list the comparison item is AudioItem.empty(), so rows are
          // compared against an empty item rather than the service's track.
          AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          changed = false;
          // The loop stops early once cancelled, leaving later rows for the next sync.
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (owner.cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // A row flagged downloaded whose file is gone, or whose storage is unavailable,
                // loses the flag. A row with DOWNLOADED status but no flag gets the flag if the
                // file exists, else its status drops to NONE.
                if (cacheItem.downloaded)
                {
                  if (!((storageAvailable) && (owner.isCachedFilePresent(cacheItem.fileName))))
                  {
                    owner.cacheService.setDownloadedFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                {
                  if ((storageAvailable) && (owner.isCachedFilePresent(cacheItem.fileName))) {
                    owner.cacheService.setDownloadedFlag(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }
                // The status is read from the snapshot taken before the updates above, so a status
                // just set to NONE is still seen here as DOWNLOADED.
                CacheItem.CacheItemStatus state = cacheItem.status;
                // Queued rows start downloading only when auto-download is on and the item is
                // downloadable and not live; PLAYING or STREAMING on any row that is not the
                // service's current track here becomes STOPPED.
                if ((downloadAllowed) && (state == CacheItem.CacheItemStatus.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLive())) {
                    owner.cacheService.downloadFile(track.uri);
                  }
                }
                else if (((state == CacheItem.CacheItemStatus.PLAYING) || (state == CacheItem.CacheItemStatus.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }
              // The service's current row gets STREAMING or PLAYING while playing and PAUSED while
              // paused; changed is set even if the status was already that, so each sync during
              // playback redraws rows.
              if ((samePlaylist) && (isCurrent))
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                  }
                  changed = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are reconciled, as in the first branch.
          int size = owner.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (owner.cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((storageAvailable) && (owner.isCachedFilePresent(cacheItem.fileName))) {
                    // Rows already consistent skip setting changed.
                    continue;
                  }
                  owner.cacheService.setDownloadedFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (owner.isCachedFilePresent(cacheItem.fileName))) {
                    owner.cacheService.setDownloadedFlag(uri, true);
                  } else {
                    owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.cacheService;
      }
      // Returned boxed as a Boolean for onPostExecute.
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread; rows are redrawn only for a run that finished uncancelled and
      // changed something.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
