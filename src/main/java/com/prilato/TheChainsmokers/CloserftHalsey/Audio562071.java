/*
 * Runs a single-playlist audio screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through TrackAdapter, and sends play, pause, stop, seek and skip requests to AudioService as
 * intents, while reading state back from the bound service. Loading, expanding and saving the
 * playlist go through Audio562071_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; broadcasts from AudioService and AudioCacheService likewise refresh the
 * controls and rows. onStart binds both services and registers the four receivers, and onStop
 * undoes each, so service references and receivers are live only between those calls. Shuffle and
 * repeat choices are stored in shared preferences and copied onto both the local playlist and the
 * service queue, while context-menu actions set sounds, share, show track info or drive the
 * download cache.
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
 * Acts as the click listener for the control buttons and as TrackAdapter's row-click and row-menu
 * listener, so the adapter reports taps to onTrackClick and long-press menus to
 * onCreateTrackContextMenu.
 */
public class Audio562071 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener {
  private static boolean defaultEnabled = true;

  // Decides whether the parent activity can be reached
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Last text given to setTrackTitle. It is saved in the instance state and compared with the
   * no_track string to decide whether service text may overwrite the shown title.
   */
  private String statusText;

  // Called when toolbar color has been changed
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int primaryColor) {
    // -1 means no toolbar background was supplied, so the controls keep their current background;
    // the control tints are still reapplied from primaryColor in either case.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      // The cast assumes the view with this id is a LinearLayout; a missing view is tolerated by
      // the null check below.
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    // applyThemeColors also treats -1 as "derive from the toolbar theme", so a swatch without a
    // primary color falls back to the themed text color.
    applyThemeColors(primaryColor);
  }

  // Constants for dialogs
  static final int DLG_TRACK_INFO = 2;
  /**
   * Ids for the managed dialogs: DLG_PROGRESS starts the track-info fetch when it is prepared, and
   * DLG_TRACK_INFO shows the fetched result.
   */
  static final int DLG_PROGRESS = 3;

  /**
   * -1 means the app name resource has not been resolved; onCreate fills it only while it is still -1.
   */
  int appNameResId = -1;
  /**
   * Last background color from onToolbarSwatchReady; it is written and applied only there.
   */
  private int toolbarColor;

  // Context menu fields
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, remembers which sound action and playlist index are waiting
   * on a permission answer. Both return to -1 once the request is granted, denied or cancelled,
   * and onActivityResult only continues when neither is -1.
   */
  private int pendingPosition = -1;

  // Menu item constants
  private static final int RINGTONE = 1;
  /**
   * These ids serve as menu group ids in onCreateTrackContextMenu, with the track position as item
   * id. RINGTONE, NOTIFICATION_SOUND and ALARM_SOUND are also the permission request codes that
   * onRequestPermissionsResult switches on.
   */
  private static final int NOTIFICATION_SOUND = 2;
  private static final int ALARM_SOUND = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO_MENU = 6;
  private static final int STREAM_DOWNLOAD = 11;
  private static final int STREAM_DOWNLOAD_ONLY = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY_SINGLE = 14;
  private static final int PLAY_ALL = 15;
  private static final int PAUSE_ALL = 16;
  private static final int STOP_ALL = 17;
  private static final int ERASE_SINGLE = 18;
  private static final int STREAM_DELETE = 19;

  // Type of the player
  private PlayerType playerType = PlayerType.STREAM;

  // Toast to display short text-only messages
  // We keep this and re-use it to prevent pending toasts
  // from backing up.
  private Toast toast = null;

  // Track info dialog and task helper class
  View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the
   * live view, and onPrepareDialog reapplies it with a posted scrollTo.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track-info dialog rows. onPrepareDialog hides a row whose text is null or empty,
   * and every one of them survives recreation through the saved-state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Non-null means a fetch is pending, so it is parcelled into
   * the saved state and its presence in onCreate counts as a fetch in progress.
   */
  AudioItem pendingTrack;
  /**
   * Running info task, kept so that cancelling the progress dialog and onDestroy can cancel it.
   */
  TrackInfoTaskHolder currentTrackTask;
  /**
   * Uri compared by hasNewHtml: a live track whose uri equals it skips the metadata fetch and gets
   * the no-info result. volatile makes a write from any thread visible to the next read.
   */
  volatile String lastHtml;
  /**
   * True while the info dialog is up. Its OK and cancel listeners clear it, and it is saved so
   * that a recreated activity reloads the playlist with no age limit.
   */
  boolean showingTrackInfo;

  // Keys for onSaveInstanceState()
  private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String BUNDLE_STATUS_TEXT = "StatusText";

  // Settings for context menu
  private boolean ringtoneEnabled = true;
  /**
   * Each flag gates both adding the matching context-menu item and acting on it in
   * onContextItemSelected.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  // Preference keys and constants
  private final static String PREFS_NAME="com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity";
  /**
   * Keys inside the PREFS_NAME preference file: PLAYLIST_MODE holds a ShuffleMode name and
   * REPEAT_MODE a RepeatMode name, parsed back with valueOf.
   */
  private final static String PLAYLIST_MODE="PLAYLIST_MODE";
  private final static String REPEAT_MODE="REPEAT_MODE";

  // Menu
  private boolean shareMenuVisible = true;
  /**
   * Whether the options menu keeps the refresh item; it is set only for an expandable playlist and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Refresh item found in onCreateOptionsMenu; null before the menu exists or after the item was
   * removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner should be running. When showRefreshAction runs before the
   * menu exists it stays true, so onCreateOptionsMenu can start the spinner once the item is
   * there.
   */
  private boolean progressRunning;
  /**
   * True when Playlist.isExpandable accepts the track resource arrays. It selects the file-load
   * path in onCreate, the status check in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;

  // Playlist shown by this activity
  private Playlist playlist;

  // Handler
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  // configChanging tracks if a configuration change is in progress
  private boolean configChanging;

  // Services
  private boolean serviceBound = false;
  /**
   * Holds the return value of bindService rather than only a connected flag, so onStop unbinds
   * whenever the bind call succeeded, connected or not.
   */
  private boolean cacheServiceBound;
  /**
   * Set as soon as bindService is called for AudioService, before onServiceConnected runs. onStart
   * therefore does not bind twice, and onStop unbinds a connection that has not arrived yet.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Flipped on each blink tick: the tick shows the time view when it is true and hides it when it
   * is false.
   */
  private boolean titleBlinkVisible = false;

  // Indicator colors
  private int activeColor = 0xDFFFFFFF;
  /**
   * Both colors are replaced by applyThemeColors, which runs at the end of onCreate and on each
   * toolbar swatch.
   */
  private int inactiveColor = 0xDFFFFFFF;

  // Auto-play support
  private int autoPlayTrack = -1;
  /**
   * Set on a fresh launch that did not come from the notification. The first of refreshAdapter or
   * onServiceConnected that has both a playlist and a service consumes it and starts track 0 if
   * the service is idle.
   */
  private boolean autoPlayPending;

  // Service binding

  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs when the bind from onStart or playTrack completes. The service is reached through
    // LocalBinder's serviceRef, and audioService is tested for null in the steps after it. The
    // controls are refreshed first, then the blink restarts for a paused track of ours, then the
    // queue is reconciled and any pending auto-play starts.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      // A paused service on this playlist shows the blinking time when the screen comes back.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      // Ensure playlist and audio service's queue are properly set for playback.
      if (playlist != null && audioService != null) {
        // The service may still hold a queue from an earlier screen or from its own last run, so
        // it is checked before anything is replaced.
        Playlist queue = audioService.getPlaylist();

        // An empty or missing queue just takes our playlist, with track index 0 and
        // auto-resume off, so nothing resumes mid-track.
        if (queue == null || queue.size() == 0) {
          // Audio service's queue doesn't have any items, so just copy over our own
          audioService.setPlaylist(playlist);
          // trackIndex is set to 0 in every place here that hands a playlist to the service; the
          // track to play travels separately in the TRACK_INDEX extra.
          audioService.trackIndex = 0;
          audioService.setAutoResume(false);
        } else {
          // Audio service's queue has items; adopt it if it matches our playlist
          boolean rebuild = playlist.isSameAs(queue);
          // When isSameAs reports a match, the service's own queue object replaces the local
          // playlist, so both share one instance with its current index and state, and the adapter
          // is pointed at that instance.
          if (rebuild) {
            playlist = queue;
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);

            // recyclerView is set in onCreate, so this assumes the connection arrives after
            // onCreate, which binding from onStart provides.
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(queue);
            }
          }
        }

        // An explicit auto-play track takes precedence over the fresh-launch default of track 0,
        // and each flag is cleared so it fires only once. As in refreshAdapter, it starts only when
        // the service is stopped, or paused on a different queue.
        boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
        // idle example: a stopped service gives true; one paused on another queue gives true; one
        // paused on this same queue gives false, so a paused track of ours is not restarted; a
        // playing one gives false.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameQueue);
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          // The explicit track is cleared whether or not it played, so reconnecting later never
          // replays it.
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (idle) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      // Force shuffle and repeat indicators to be display correctly
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * Connection to the download cache; unlike the audio service, its bound flag is also set from
   * the bindService result in onStart.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // selectCache runs before mergeAndDelete, and both before startCacheSync, so the first sync
      // reads the cache chosen here.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio562071_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      pendingLoadTask = null;
    }
  };
  private AudioCacheApi pendingLoadTask;

  // Async task to sync cache with current status
  private CacheSyncTask cacheSyncTask;

  // Blinks the current time while paused
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the time view between visible and invisible; resetTitleBlink stops the
      // blinker and leaves the view visible.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  // Updater
  private Runnable progressUpdater = new Runnable() {
    // Refreshes the seek bar and current time once a second and posts itself again only while the
    // service is playing, so the loop ends by itself at pause or stop. A position of -1 is written
    // to the seek bar as is while the label shows 0:00.
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * The format is "title (artist, album, year)" with absent parts left out. For example, title T
   * with album Al and year Y gives "T (Al, Y)", and T with only Y gives "T (Y)". A link appends a
   * space and the uri. Without a title the uri is used. A non-empty description passes through the
   * listening_to string; an empty one is returned as "".
   */
  private String describeTrack(AudioItem track) {
    String trackDescription = "";

    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        // Determine if artist, album, and/or year are known
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        // Example: artist A, no album, year Y gives "T (A, Y)"; with none of the three known the
        // title stays bare, with no brackets.
        if (haveArtist || haveAlbum || haveYear) {
          // <title> (<artist>, <album>, <year>)
          String artistInfo = title + " (";
          if (haveArtist) {
            artistInfo = artistInfo + artist;
            if (haveAlbum) {
              artistInfo = artistInfo + ", " + album;
            }
            if (haveYear) {
              artistInfo = artistInfo + ", " + year;
            }
          } else if (!haveAlbum) {
            // Reached with neither artist nor album, so only the year can appear inside the
            // brackets.
            if (haveYear) {
              artistInfo = artistInfo + year;
            }
          } else {
            // No artist but an album: the album comes first, then the year after a comma.
            artistInfo = artistInfo + album;
            if (haveYear) {
              artistInfo = artistInfo + ", " + year;
            }
          }
          title = artistInfo + ")";
        }

        if (track.hasShareableUrl()) {
          trackDescription = (title.length() > 0 ? title + " " : title) + track.uri;
        } else {
          trackDescription = title;
        }
      } else {
        // Use filename
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          trackDescription = track.uri;
        }
      }
    }

    return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
  }

  // Requests WRITE_EXTERNAL_STORAGE permission, then if
  // granted, sets the track as sound.
  private void requestWriteAndSetAsSound(int requestCode, int position) {
    // Record pending request and track position so we can do the operation if/when permission is granted
    pendingRequestCode = requestCode;
    pendingPosition = position;

    // Without the permission nothing is set here; the recorded code and position let
    // onRequestPermissionsResult finish the job.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Check if the user has previously denied
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When the user denied before, an explanation comes first. OK requests the permission with
        // pendingRequestCode, while Cancel, any other button or dismissing the dialog clears the
        // pending pair.
        String explanation = getString(R.string.file_save_permission_request);
        showConfirmDialog(explanation,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio562071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingPosition = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingPosition = -1;
            }
          }
        );
        return;
      }

      // The result arrives in onRequestPermissionsResult()
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }

    // Permission already granted, so go ahead and set the sound
    switch (requestCode) {
      case RINGTONE:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_SOUND:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_SOUND:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      // Any other request code sets nothing but still clears the pending pair below.
      default:
        break;
    }

    // Reset the pending status
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * The age limit is interpreted by Audio562071_PlaylistManager. Callers pass 0 or one day.
   */
  private void loadPlaylist(long maxFileAgeMillis) {
    // Spawn load service
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.action.LOAD", null, this, Audio562071_PlaylistManager.class);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562071_playlist.json");
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
    // The manager runs as a started service; PlaylistManagerReceiver handles its LOADED,
    // NOT_LOADED, EXPANDED and ERROR broadcasts.
    startService(intent);
  }

  @Override
  public void onTrackClick(final int position) {
    // Sanity check
    if (position < 0) {
      return;
    }

    // Start playing the track
    playTrack(position);
    // The play event is logged even when playTrack returns early for lack of an adapter item or a
    // bound service.
    Analytics.logEvent("Audio", "Play", "Audio562071");
  }

  /**
   * Each item's group id names the action and its item id carries the track position, which is how
   * onContextItemSelected learns both. The track-info item is added only when the row has a track.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Sanity check
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }

    // Create header
    AudioItem track = playlist.getItem(position);
    if (track != null) {
      menu.setHeaderTitle(track.title);
      menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Set as ringtone
    if (ringtoneEnabled && hasPhoneService()) {
      // Ringtone is offered only when hasPhoneService is true, which also holds when no
      // TelephonyManager is returned.
      menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }

    // Set as sound
    if (notificationEnabled) {
      menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }

    // Set as alarm
    if (alarmEnabled) {
      menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    // Share
    if (shareEnabled) {
      menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
    }

    // Download cache
    if (track != null && track.isDownloadable()) {
      // The download, playback and delete items appear together, only for tracks that report
      // isDownloadable.
      menu.add(STREAM_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
      menu.add(STREAM_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
      menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
      menu.add(PLAY_SINGLE, position, 0, R.string.audio_context_menu_play);
      menu.add(PAUSE_ALL, position, 0, R.string.audio_context_menu_pause);
      menu.add(STOP_ALL, position, 0, R.string.audio_context_menu_stop);
      menu.add(ERASE_SINGLE, position, 0, R.string.audio_context_menu_restart);
      menu.add(STREAM_DELETE, position, 0, R.string.audio_context_menu_delete);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio562071_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  // Checks if external storage is available for read and write
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Looks the mode up in order: stored preference, local playlist, service, then OFF.
   * loadRepeatPref already defaults to OFF when nothing is stored, so the later fallbacks apply
   * only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatPref();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        // Assume off if no service or playlist
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup order as getRepeatMode: stored preference, local playlist, service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShufflePref();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        // Assume sequential if no service or playlist
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode loadRepeatPref() {
    Playlist.RepeatMode repeatMode=null;
    SharedPreferences prefs=getPrefs();
    if (prefs!=null) {
      // valueOf throws IllegalArgumentException for a stored name that matches no constant.
      String value=prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode=Playlist.RepeatMode.valueOf(value);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShufflePref() {
    Playlist.ShuffleMode shuffleMode=null;
    SharedPreferences prefs=getPrefs();
    if (prefs!=null) {
      String value=prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode=Playlist.ShuffleMode.valueOf(value);
    }
    return shuffleMode;
  }

  /**
   * Reads listIndex from the activity's own preferences, not the PREFS_NAME file, and scrolls the
   * list there; 0 is used when nothing was saved.
   */
  private void restoreListPosition() {
    // Restore list
    int listIndex = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // The scroll is applied only when layoutManager exists, which onCreate ensures before
      // refreshAdapter can call this.
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  protected LinearLayoutManager layoutManager;

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
   * playlist's state name and current index. Nothing is saved before layoutManager exists, and
   * commit writes synchronously.
   */
  private void saveListPosition() {
    // Save list position and playback state
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // Playback state and current index are stored here only; restoreListPosition reads
            // back just the list index.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The comparison uses Playlist.isSameAs rather than object identity, and is false without a
   * service or a playlist.
   */
  private boolean isPlayingThisPlaylist() {
    // Sanity check; we need a service and a playlist
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }

    // The audio service should have a playlist, so we compare that
    // against the current playlist
    return playlist.isSameAs(audioService.getPlaylist());
  }

  // Checks if WRITE_SETTINGS permission is available
  private boolean canWriteSettings() {
    // WRITE_SETTINGS needs a runtime check from API 23 on; below that the install-time grant is
    // taken as given.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // Permission was granted at install time
      return true;
    }
  }

  /**
   * No TelephonyManager counts as having a phone; otherwise any phone type except PHONE_TYPE_NONE
   * does.
   */
  private boolean hasPhoneService() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telManager == null ? true : telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Example: called from onCreate before the menu exists, refreshMenuItem is null, so
   * progressRunning becomes true and onCreateOptionsMenu calls here again to set the spinner view;
   * with the item present the view is set at once and the flag is cleared.
   */
  private void showRefreshAction() {
    // Remember to start the progress once the menu item exists
    boolean delayStartAnimation = true;
    if (refreshMenuItem != null) {
      delayStartAnimation = false;
      // The action view replaces the refresh icon with the progress layout until hideRefreshAction
      // removes it.
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.audio_refresh_progress);
    }
    progressRunning = delayStartAnimation;
  }

  /**
   * Clears the spinner view and the deferred-start flag, so a later menu rebuild does not start it
   * again.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    progressRunning = false;
  }

  /**
   * Looks the seek bar up again on each call because onStop nulls the field. When the service
   * plays this playlist it fills max, position, times and title from the service and wires
   * seeking; otherwise it resets every control to the idle state and redraws the rows.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // Max is in the same units as getPosition and seekTo, so progress values map straight to
          // positions.
          seekBar.setMax(audioService.getDuration());

          // Service text replaces the title only when no title view is cached yet or the shown
          // text is null or no_track, so an error or status message set earlier stays visible.
          if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // -1 from getPosition is shown as the start, 0 and 0:00.
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));

          // The updater loop is started only while playing; from then on it keeps posting itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only user drags seek, and only while the
        // service plays this playlist; the time label follows the drag whenever a service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Update 'pause' button
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        // Redrawing the rows clears any playing or paused marking the adapter draws from state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows pause instead of play only when playing and the service's playlist is ours, so playback
   * of another screen's playlist leaves play visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = false;
    if (isPlaying) {
      if (isPlayingThisPlaylist()) {
        showPause = true;
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Dispatches on the group id from onCreateTrackContextMenu and uses the item id as the playlist
   * position. An item id of -1 or an unknown group goes to the superclass; every handled group
   * returns true, even when its guard skipped the work.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int menuItemId = item.getItemId();

    if (menuItemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      // Sound items pass two gates: WRITE_SETTINGS first through the system settings screen, then
      // WRITE_EXTERNAL_STORAGE in requestWriteAndSetAsSound.
      case RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestWriteAndSetAsSound(RINGTONE, menuItemId);
          } else {
            requestWriteSettingsPermission(RINGTONE, menuItemId);
          }
        }
        break;

      case NOTIFICATION_SOUND:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestWriteAndSetAsSound(NOTIFICATION_SOUND, menuItemId);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_SOUND, menuItemId);
          }
        }
        break;

      case ALARM_SOUND:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestWriteAndSetAsSound(ALARM_SOUND, menuItemId);
          } else {
            requestWriteSettingsPermission(ALARM_SOUND, menuItemId);
          }
        }
        break;

      case SHARE:
        if (shareEnabled) {
          // shareIntent stays null on any failure below, so the toast replaces the share sheet.
          Intent shareIntent = null;

          // Share track name
          if (playlist != null) {
            AudioItem track = playlist.getItem(menuItemId);
            if (track != null) {
              String url = describeTrack(track);
              // describeTrack returns empty only when the track has neither title nor uri; the
              // share text then falls back to listening_to with the app name.
              if (url.length() == 0) {
                url = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case TRACK_INFO_MENU:
        // Get track info; the progress dialog starts the task
        if (playlist != null) {
          AudioItem track = playlist.getItem(menuItemId);
          if (track != null) {
            // onPrepareDialog reads pendingTrack for DLG_PROGRESS and starts the fetch, so it must
            // be set before showDialog.
            pendingTrack = track;
            showDialog(DLG_PROGRESS);
          }
        }
        break;

      case STREAM_DOWNLOAD:
        // Download the track and play it when done
        if (playlist != null) {
          AudioItem track = playlist.getItem(menuItemId);
          // Live and non-downloadable tracks are skipped. The play intent is wrapped in a
          // PendingIntent with a fresh request code from IdGenerator, so it does not match an
          // earlier pending intent, and it carries a second PendingIntent that reloads the
          // playlist file.
          if (track != null && track.isDownloadable() && !track.type.isLive()) {
            // A separate IdGenerator value is drawn for the load PendingIntent below, so the two
            // never share a request code.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;

            Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", menuItemId);
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            // The action prefix and load intent let the service reach this screen's playlist
            // manager when the download finishes.
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_MANAGER_PREFIX", Audio562071_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TITLE", title);
            }
            // Wrapped with PendingIntent.getService, so whoever fires it starts the playlist
            // manager with a LOAD request.
            Intent loadIntent = Audio562071_PlaylistManager.createLoadIntent(this, "Audio562071_playlist.json");
            intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingPlayIntent != null) {
              // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
              // starts the service with the same uri and the autoplay pending intent.
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
              } else {
                Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(downloadIntent);
              }
              Analytics.logEvent("Audio", "Play", "Audio562071");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case STREAM_DOWNLOAD_ONLY:
        // Queue and download stream
        if (playlist != null) {
          AudioItem track = playlist.getItem(menuItemId);
          if (track != null) {
            // Same bound-or-intent split as above, but without autoplay, so the file is only
            // fetched.
            if (track.isDownloadable() && !track.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(track.uri);
              } else {
                Intent downloadIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
        }
        break;

      // Cancelling needs a bound cache service; with none the item does nothing.
      case CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem track = playlist.getItem(menuItemId);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;

      case STREAM_DELETE:
        // Delete the cached audio file
        if (playlist != null) {
          AudioItem track = playlist.getItem(menuItemId);
          if (track != null) {
            if (audioCacheService != null) {
              audioCacheService.delete(track.uri);
            } else {
              Intent deleteIntent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      // If the selected track is the service's current one on this playlist, playback is also
      // rewound to 0. In either branch the cached file size for the track's uri is set to 0 when
      // the cache service is bound, and the rows redraw only when something changed.
      case ERASE_SINGLE:
        // Reset the cache progress of the selected track
        if (audioService != null && playlist != null) {
          boolean changed = false;

          // The rewind branch marks a change even without the cache service, since the seek itself
          // alters what the row shows.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
            // Rewind playback
            audioService.trackIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setFileSize(playlist.getTrackUri(menuItemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setFileSize(playlist.getTrackUri(menuItemId), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // PLAY_SINGLE and PLAY_ALL take the same path.
      case PLAY_SINGLE:
      case PLAY_ALL:
        // Start playing specified track
        playTrack(menuItemId);
        Analytics.logEvent("Audio", "Play", "Audio562071");
        break;

      // Pause and stop act only when the chosen row is the current track of the service's matching
      // queue; other rows do nothing.
      case PAUSE_ALL:
        // Pause audio if the selected track of our playlist is playing
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
          audioService.trackIndex = 0;
          audioService.setAutoResume(false);

          // The intent is built from the service's own action and class, so it needs a bound
          // service even though it is sent with startService.
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      case STOP_ALL:
        // Stop audio if the selected track of our playlist is playing
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
          audioService.trackIndex = 0;
          audioService.setAutoResume(false);

          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // We handled the item
    return true;
  }

  /**
   * Handles the controls wired in onCreate. Transport buttons send AudioService intents built from
   * its action getters, so they do nothing until the service is bound.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();

    // Hands the local playlist to the service and plays the playlist's current index, or 0 with no
    // playlist.
    if (viewId == R.id.play) {
      // Start playing current track; defaults to 0
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // A null playlist passed to setPlaylist above is not guarded; only the index falls back to
        // 0.
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
        startService(intent);
        Analytics.logEvent("Audio", "Play", "Audio562071");
      }
    } else if (viewId == R.id.pause) {
      // Pause audio
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      // Stop audio
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // Go to previous track
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      // Go to next track
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // MANUAL marks the step as user-driven for Playlist.next.
        playlist.next(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggle shuffle state
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        // The toggle reads the effective mode, so a stored preference decides the next state even
        // before any playlist exists.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Cycle repeat state: off -> one track -> all tracks -> off
      Playlist.RepeatMode currentRepeatMode = getRepeatMode();
      switch (currentRepeatMode) {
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

  /**
   * Order matters: the view stub is inflated before the controls are looked up, the list and
   * layoutManager exist before refreshAdapter can restore the position, and saved state is read
   * before choosing the playlist source because it decides the load age.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set toolbar title
    setToolbarTitle(R.string.Audio562071_activity_title);

    // Add our controls to music_controls viewstub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID as the inflated id leaves the inflated layout's own root id in place.
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Configure controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton ib;
    ib = (ImageButton) findViewById(R.id.prev);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.next);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setOnClickListener(this);
    }
    ib = (ImageButton) findViewById(R.id.stop);
    if (ib != null) {
      ib.setOnClickListener(this);
    }

    // Set up list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView has no null check, so audio_main must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);
    // layoutManager must exist before refreshAdapter runs below, since restoreListPosition and
    // saveListPosition depend on it.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not resolved yet. It is filled from the app's label resource only once.
    if (appNameResId == -1) {
      // -1 is the unresolved marker, so the lookup runs at most once per instance.
      appNameResId = AppInfo.getNameResId(this);
    }

    // Get state that we're interested in
    boolean wasShowingTrackInfo = false;
    boolean isGettingTrackInfo = false;
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
      showingTrackInfo = wasShowingTrackInfo;
      lastHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
      // A parcelled pending track means an info fetch was running when the activity was torn down;
      // it is restored here and read again when DLG_PROGRESS is prepared.
      pendingTrack = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
      isGettingTrackInfo = (pendingTrack != null);
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      // A saved title is shown at once, before the service connects and refreshPlaybackUi decides
      // whether to replace it.
      statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // A spinner that was due before recreation is started again once onCreateOptionsMenu finds
      // the refresh item.
      progressRunning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
    }

    // Get auto-play track, if any
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack names a row to start; -1 when absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Auto-play on a fresh start that was not launched from the notification;
    // playback starts once the service is bound.
    autoPlayPending = (savedInstanceState == null && fromNotification == false);

    // Initialize playlist
    // If the manager is already loading or expanding, no second request is started. The playlist
    // arrives later through the PlaylistManagerReceiver broadcasts, and until then playlist stays
    // null.
    if (Audio562071_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist is being loaded from file or expanded
      if (savedInstanceState == null) {
        // On a fresh start the refresh item is kept only for expandable playlists; after
        // recreation the saved flags stay as restored.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio562071_track_types, R.array.Audio562071_track_files);
        needRefreshAction = playlistExpandable;
      }

      // The spinner appears only for an expansion in progress, not for a plain load.
      if (Audio562071_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      // Decide if we can refresh the playlist
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio562071_track_types, R.array.Audio562071_track_files);

      if (playlistExpandable) {
        // Load age 0 is passed when the info dialog was showing or its fetch was pending,
        // otherwise one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms).
        needRefreshAction = true;

        // Spawn load service; a saved playlist older than one day is reloaded
        loadPlaylist(showingTrackInfo || wasShowingTrackInfo || isGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
      } else {
        // Build playlist now from resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The non-expandable path builds the playlist synchronously from the four resource arrays
        // with the stored shuffle and repeat modes.
        builder.name = "Audio562071/playlist_3";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                R.array.Audio562071_track_files,
                R.array.Audio562071_track_titles,
                R.array.Audio562071_track_descriptions,
                R.array.Audio562071_track_types);

        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        // refreshAdapter runs next and may start auto-play if the service is already bound;
        // otherwise onServiceConnected handles it later.
        playlist = resourceBuilder.build();

        // Refresh adapter now
        refreshAdapter();
      }
    }

    // Volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ad
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply theme colors
    applyThemeColors(-1);
  }

  /**
   * Builds the two managed dialogs once per id; their contents are filled each time in
   * onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DLG_TRACK_INFO:
        // Show track information dialog
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its rows and scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        Dialog dialog = new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        return dialog;
      case DLG_PROGRESS: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling cancels the fetch and drops the dialog with removeDialog, so the next
        // showDialog builds a fresh one. With no task set, cancelling only dismisses it.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (currentTrackTask != null) {
              currentTrackTask.cancel(true);
              currentTrackTask = null;
              pendingTrack = null;
              removeDialog(DLG_PROGRESS);
            }
          }
        });
        return progress;
      }
      default:
        break;
    }

    return super.onCreateDialog(id);
  }

  /**
   * Runs after onCreate, so the refresh decisions here use needRefreshAction and progressRunning
   * as onCreate left them.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // shareMenuVisible is never changed in this class, so the share item is always kept and pinned
    // to the toolbar.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Conditional options
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is started now that refreshMenuItem is set.
      if (progressRunning) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override  
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The service reference is dropped here rather than in onStop, so code running between onStop
   * and onDestroy can still see it.
   */
  @Override
  public void onDestroy() {
    // Cancel track info task if active
    if (currentTrackTask != null) {
      currentTrackTask.cancel(true);
      currentTrackTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that set retval are consumed here. The rest, including both shuffle items and the repeat
   * items when no playlist exists, also go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    String shareUrl;
    Intent shareIntent;

    boolean retval = false;
    switch (item.getItemId()) {
      // goto_current_track only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        retval = true;
        break;

      case R.id.refresh:
        // Explicitly rebuild the playlist from resources
        saveListPosition();
        // The list position is saved first so refreshAdapter can restore it when the expanded
        // playlist arrives.
        expandPlaylist();
        Analytics.logEvent("Audio", "Refresh", "Audio562071");
        retval = true;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat items act only with a playlist; without one they fall through to the superclass.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          retval = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          retval = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          retval = true;
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        retval = true;
        break;

      // Example: while T plays with a shareable link, the text is listening_to(T), a space and the
      // uri. A service with no track uses the playlist's current item through describeTrack, and
      // if both give nothing, the app name is shared.
      case R.id.share:
        // Share the currently-playing track, or else the playlist's current track,
        // or else a generic message.
        shareUrl = "";

        if (audioService != null && audioService.hasTrack()) {
          // Add song title
          String status = audioService.getNowPlayingText();
          if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
            shareUrl = getString(R.string.listening_to, status);
          }

          // Add link
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.hasShareableUrl()) {
            // With an empty or no_track status, the link is shared on its own, with no leading
            // space.
            shareUrl = (shareUrl.length() > 0 ? shareUrl + " " : shareUrl);
            shareUrl += track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareUrl = describeTrack(playlist.getCurrentItem());
        }

        if (shareUrl.length() == 0) {
          shareUrl = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(shareIntent);

        retval = true;
        break;

      default:
        break;
    }

    return (retval ? retval : super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Save state preferences
    saveListPosition();

    // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
    configChanging = false;
  }

  /**
   * For DLG_TRACK_INFO, fills each row from the trackInfo fields, hiding heading, divider and text
   * for an empty value. For DLG_PROGRESS, starts the fetch for pendingTrack: station metadata for
   * live streams, tags from the asset file descriptor for bundled files, and a remote read
   * otherwise. Each task reports through a listener given this activity and the track.
   */
  @Override
  protected void onPrepareDialog (int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DLG_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView tv;
          View heading, line;
          // Title
          tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          // Artist
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // Shoutcast
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // Restore the scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after the new text has been laid out; scrollTo
              // clamps to the content height at the moment it runs.
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DLG_PROGRESS) {
      // Copied to a local so the task and listeners keep the track even if pendingTrack is cleared
      // before they finish.
      final AudioItem track = pendingTrack;
      if (track != null) {
        if (track.type.isLive()) {
          // Live stream: fetch the station metadata
          if (hasNewHtml(track.uri)) {
            // A live uri equal to lastHtml skips the network fetch and posts the no-info result
            // instead.
            pendingTrack = track;

            // The listener receives the activity and the track, so its result can reach
            // showTrackInfo for this track.
            ArtworkLoadTask.ResultListener listener = new Audio562071LiveResultListener(this, track);

            ArtworkLoadTask task = new ArtworkLoadTask(listener);
            currentTrackTask = task;
            task.execute(track.uri);
            return;
          }
          // Posted rather than run directly, so it runs after onPrepareDialog returns and the
          // progress dialog is showing.
          handler.post(new Audio562071NoInfoRunnable(this, track));
          return;
        }

        pendingTrack = track;

        // One listener type serves both the asset and the remote path.
        InfoListener listener = new Audio562071TagListener(this, track);

        if (track.isAsset()) {
          // Bundled asset
          TrackInfoTask task = new TrackInfoTask(listener);
          currentTrackTask = task;
          try {
            String uri = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
            // empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(getAssets().openFd(path));
            return;
          } catch (IOException e) {
            e.printStackTrace();
            currentTrackTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Audio562071NoInfoRunnable(this, track));
            }
            return;
          }
        }

        // Remote file
        AudioInfoTask task = new AudioInfoTask(listener);
        // Remote tracks are read by uri; the task is kept so cancelling the dialog can stop it.
        currentTrackTask = task;
        task.execute(track.uri);
        return;
      }

      // Nothing to load
      if (handler != null) {
        // With no pending track, the failure runnable is posted.
        handler.post(new Audio562071FailureRunnable(this));
      }
    }
  }

  /**
   * Checks the submenu items that match the effective modes before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null) {
      SubMenu shuffleMenu = shuffleParent.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // SEQUENTIAL maps to the off item and any other shuffle mode to the on item.
        MenuItem item = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null) {
      SubMenu repeatMenu = repeatParent.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resId;
        switch (repeatMode) {
          default:
          case OFF:
            resId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = repeatMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true); 
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The position comes from pendingPosition, not from the callback. An empty grantResults array,
   * which the platform gives when the request is interrupted, counts as denied, and the pending
   * pair is cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case RINGTONE:
        // pendingPosition was recorded before the request, so it still points at the row the user
        // chose.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset the pending status
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * Only an expandable playlist is refreshed on return: an EXPANDED status re-expands from
   * resources, SAVED reloads from file with a one-day limit, and any other status leaves the
   * playlist alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();

      // Rebuild or reload the playlist depending on the last saved status
      PlaylistStatus status = Audio562071_PlaylistManager.readStatus(this);
      // readStatus returns the manager's last recorded status for this screen.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while the dialog shows; otherwise the key is
   * left out, so onCreate reads the default of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save state
    if (pendingTrack != null) {
      // Presence of this key is what onCreate tests for a pending info fetch, so it is written
      // only when one exists.
      outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrack);
    }
    outState.putString(BUNDLE_LAST_BAD7_HTML, lastHtml);
    outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
    outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  /**
   * Binds both services and registers the receivers each time the activity becomes visible; the
   * null and flag checks keep a repeated onStart from binding or registering twice. The closing
   * refreshPlaybackUi may run before the service connects, in which case onServiceConnected
   * refreshes again.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Preferences
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service
    if (!cacheServiceBound) {
      // A false return leaves cacheServiceBound false, so the next onStart tries again.
      cacheServiceBound = bindService(new Intent("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receivers
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter();
      // One receiver listens for all seven cache broadcasts and reacts to each the same way.
      for (String action : new String[]{"LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "ALREADY_IN_CACHE", "ERROR"}) {
        filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }
    if (audioServiceReceiver == null) {
      // Playback broadcasts from AudioService: state, now-playing text, position, track change and
      // error.
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.TRACK_CHANGED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Update controls
    refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist unless the manager is busy with it
    if (playlistExpandable && !Audio562071_PlaylistManager.isSavingOrExpanding(this)) {
      // The manager reads the playlist from its static slot, which savePlaylist fills just before
      // starting it.
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind the service, also when the connection has not arrived yet or was lost
    if (serviceBound || bindRequested) {
      // Unbinding before the connection arrives also cancels the pending bind.
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Guarded by the bindService result stored in onStart.
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // Unregister receivers
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Release views
    trackTitleView = null;
    // Only the title view and seek bar references are dropped; the cached time views stay.
    seekBar = null;

    // Hide progress action
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  RecyclerView recyclerView;

  // SetRingtone broadcasts
  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Both ringtone results are received but change nothing on screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  // Audio broadcasts
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts about other playlists are dropped at the top, so another screen's playback
      // never changes these controls.
      String action = intent.getAction();

      // Ignore if we're not playing this playlist
      if (isPlayingThisPlaylist() == false) {
        return;
      }

      if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.STATE_CHANGED".equals(action)) {
        String status = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.STATE");

        // valueOf throws for a missing or unknown state extra.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
        switch (state) {
          // Preparing already shows the pause button and a zeroed position, before playback
          // actually starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            resetTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // Stopped blanks the title unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            // Update 'play' button
            updatePlayPauseButtons(false);

            resetTitleBlink();

            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
              setTrackTitle("");
            }
            break;

          // Playing refreshes everything from the service, which also restarts the progress loop.
          case Playing:
            refreshPlaybackUi();

            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;

          // Paused changes no text; the blinker only toggles the time view.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        // Update list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The rows redraw after each state change so the current row shows the new state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position arrives in the same units as the seek bar's max, with 0 when the extra is
          // missing.
          int position = intent.getIntExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)  {
          if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR".equals(action)) {
        // Errors replace the title; a missing message leaves it unchanged.
        String message = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // CacheService broadcasts
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every cache event restarts a full sync and redraws at once; the sync redraws again if it
     * changed anything.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      startCacheSync();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private AudioCacheServiceReceiver cacheReceiver;

  // Syncs the rows with the cache in the background
  private void startCacheSync() {
    // A running sync is cancelled before a new one starts; the loops test isCancelled per row, so
    // the old task stops early. The activity field must be set before execute because
    // doInBackground reads it.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  // Playlist broadcasts
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED both install the manager's current playlist with the stored modes, sync
     * it into the service and refill the list; LOADED also saves the playlist and refreshes the
     * controls, while EXPANDED ends the spinner. NOT_LOADED triggers an expansion, so a missing
     * file falls back to building from resources.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only hand the new playlist to the service if it is playing ours
        boolean doPlayback = true;
        // && binds tighter than ||, so playback is skipped with no service or with a service queue
        // that is not ours, while a service with no queue keeps doPlayback true. This is decided
        // before the local playlist is replaced.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          doPlayback = false;
        }

        // Get existing repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Returns the playlist held by the manager; null leaves everything as it was.
        Playlist newPlaylist = Audio562071_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          // Set repeat and shuffle modes
          playlist = newPlaylist;
          // Modes from before the load win over whatever the stored file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshAdapter();

          // Update shuffle/repeat indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Saving right after a load writes the applied modes back through the manager.
          savePlaylist();

          // syncPlaylistWithService may already have set the service queue; this hands it over
          // again for the doPlayback case.
          if (doPlayback) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          // The blink below runs after this refresh so a paused track ends up blinking.
          refreshPlaybackUi();

          // Force blinking to correct state
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Matches the blink start in onServiceConnected for a playlist arriving while paused.
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved; build the playlist from resources
        expandPlaylist();
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Only hand the new playlist to the service if it is playing ours
        boolean doPlayback = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          doPlayback = false;
        }

        // Get existing repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio562071_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          // Set repeat and shuffle modes
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshAdapter();

          // Update shuffle/repeat indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (doPlayback) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // The spinner ends even when no new playlist came back.
        hideRefreshAction();
      } else if ("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.STATUS");
        if (errorMessage != null) {
          // Only ERROR_EXPANDING changes the screen, ending the spinner; other statuses are
          // ignored, and valueOf throws for an unknown name.
          PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
          switch (status) {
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

  // Keeps the current track and player state when the service already plays a matching playlist
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // When the service's queue differs from the current playlist but matches the new one, the
    // service's current track is found in the new playlist, first by item and then by uri, and
    // made current. Whenever the service has a queue, its playback state is copied over. Unless
    // the early return fires, the new playlist then replaces the service queue with trackIndex 0.
    if (audioService != null && newPlaylist != null) {
      Playlist queue = audioService.getPlaylist();
      if (queue != null) {
        // Playlist.reset is a static call made before the comparisons below.
        Playlist.reset();
        if (!queue.matches((Object) playlist)) {
          if (!queue.isSameAs(newPlaylist)) {
            return;
          }

          // Starts from the queue's own current index and only searches when it does not match
          // what the service plays.
          int pos = queue.getCurrentIndex();
          // Example: queue index 3 holds the item the service is playing, so 3 is kept. If the
          // index is -1 or holds another item, the service's current item is searched for, and a
          // result of -1 leaves the new playlist's index as it was.
          if (pos == -1 || !AudioItem.areSame(queue.getItem(pos), audioService.getCurrentItem())) {
            // Find the service's current track in the new playlist, by item and then by uri
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              pos = newPlaylist.indexOf(currentTrack);
              if (pos == -1) {
                pos = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              pos = -1;
            }
          }

          // An invalid or -1 position is not applied.
          if (newPlaylist.isValidIndex(pos)) {
            newPlaylist.setCurrentIndex(pos);
          }
        }

        // Copy the player state from the audio service
        newPlaylist.playbackState = audioService.getState();
      }

      // Reached also when the service has no queue yet, so a first playlist is simply handed over.
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  // Show track info dialog
  void showTrackInfo(final AudioItem track, final LoadResult result) {
    // All dialog work is posted to handler, which belongs to the thread that created the activity,
    // so callers on any thread can use this method.
    currentTrackTask = null;
    pendingTrack = null;
    Handler uiHandler = handler;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // Remove the progress dialog
          removeDialog(DLG_PROGRESS);

          String title;
          String shoutcast;

          // A result other than null and LoadResult.empty() adds the song title under the track
          // title, separated by two line breaks, and builds a five-line status block: online
          // state, current and unique listeners, peak, max and bitrate.
          if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            String songTitle = result.getSongTitle();
            // An empty song title leaves just the track title.
            title = songTitle.length() > 0 ? track.title + lineSeparator + lineSeparator + songTitle : track.title;

            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
              getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            title = track.title;
            shoutcast = "";
          }

          // These fields feed onPrepareDialog and are saved by onSaveInstanceState, so the dialog
          // can be rebuilt after recreation.
          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Artist, album and year come from the track; onPrepareDialog hides the rows left empty.
          trackInfoArtist = track.artist;
          trackInfoAlbum = track.album;
          trackInfoYear = track.year;
          trackInfoDescription = track.description;

          // Show dialog
          trackInfoScrollY = 0;
          // Set before showDialog because onPrepareDialog fills the rows only while it is true.
          showingTrackInfo = true;
          showDialog(DLG_TRACK_INFO);
        }
      });
    }
  }

  // Sets shuffle mode for current playlist and queue
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Shuffling reorders the local playlist first. The service queue is then shuffled only if its
    // order differs from the local one, or if there is no local playlist. The mode is stored in
    // preferences, and a toast shows only for a non-empty message, so menu selections pass null
    // and stay silent.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Copy over to queue so we don't have to re-sync
    Playlist queue = (audioService != null ? audioService.getPlaylist() : null);
    if (queue != null) {
      queue.shuffleMode = shuffleMode;

      // Example: when the queue is the same object as the local playlist, it already has the new
      // order, so it is not shuffled a second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? queue.hasSameOrder(playlist) == false : true)) {
        queue.shuffle();
      }
    }

    // Update indicators
    updateShuffleIndicator(shuffleMode);

    // Save preference
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    // Now show the toast
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  // Sets repeat mode for service and current playlist
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service is told through setRepeatMode, while for shuffle only the queue's field is
    // changed.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Update indicators
    updateRepeatIndicator(repeatMode);

    // Save preference
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    // Now show the toast
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null) {
      switch (repeatMode) {
        case OFF:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // In ALL_TRACKS the second setColorFilter replaces the first, so it ends with the active
          // tint, like ONE_TRACK but with the plain repeat icon.
          v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps the drawable already set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (v != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  // Saves the current playlist to disk
  private void savePlaylist() {
    // The playlist travels through the manager's static setter, not the intent, so it must be set
    // before the service starts; a null playlist is passed on as is.
    Intent serviceIntent=new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.action.SAVE", null, this, Audio562071_PlaylistManager.class);
    serviceIntent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562071_playlist.json");
    Audio562071_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Opens the system write-settings screen for this package with request code 50. On return,
   * onActivityResult checks canWriteSettings rather than the result code.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemId) {
    // Record pending request and item
    pendingRequestCode = requestCode;
    pendingPosition = itemId;

    // Show dialog explaining why we need permission
    String explanation = getString(R.string.write_settings_permission_request);
    showConfirmDialog(explanation,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The result is handled in onActivityResult()
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: uri opens the settings page for this app directly.
              intent.setData(Uri.parse("package:com.prilato.TheChainsmokers.CloserftHalsey"));
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingPosition = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingPosition = -1;
        }
      });
  }

  // Called when we return from requesting WRITE_SETTINGS permission
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // Only request code 50 is handled here: with the grant, the pending action goes on to the
    // storage permission step, and without it the pending pair is cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both pending values must be set; a dialog cancelled earlier has already cleared them.
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          requestWriteAndSetAsSound(pendingRequestCode, pendingPosition);
        }
      } else {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, resultData);
  }

  // Shows a simple Ok, Cancel confirm dialog
  private void showConfirmDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by its which argument.
    new AlertDialog.Builder(this).setMessage(explanation)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The single Toast is reused with new text, so rapid messages replace each other instead of
   * queueing.
   */
  private void showToast(String text) {
    // Create toast if necessary and then show it
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Example: primaryColor -1 with a toolbar_theme attribute takes that theme's primary text color
   * as active; with no toolbar_theme the previous activeColor stays. inactiveColor starts equal to
   * the active color and is derived from the theme when one exists. Play, pause, prev, next and
   * the three texts get the active color, and the shuffle and repeat indicators start inactive.
   */
  private void applyThemeColors(int primaryColor) {
    // Determine the control color, from the toolbar theme if none is given
    if (primaryColor == -1) {
      int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, id));
        activeColor = primaryColor;
      }
    } else {
      activeColor = primaryColor;
    }
    // Without a toolbar theme, both colors end up the same.
    inactiveColor = activeColor;

    // Derive the inactive indicator color
    int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (id != 0) {
      // getInactiveColor derives the inactive tint from the themed context and the active color.
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, id), activeColor);
    }

    ImageView ib;
    ib = (ImageView) findViewById(R.id.play);
    if (ib != null) {
      ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ib = (ImageView) findViewById(R.id.pause);
    if (ib != null) {
      ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }

    ImageView iv;

    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  /* Set selected item as sound */
  private void setAsSound(int position, int soundType) {
    // Require external storage
    boolean hasMedia = isExternalStorageMounted();
    // Checks run in order: mounted storage, a playlist, a valid index, a non-live track, then a
    // phone for ringtones; each failure shows a toast and stops. The work is done by
    // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver listens for.
    if (!hasMedia) {
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)),
        Toast.LENGTH_LONG).show();
      return;
    }

    // Sanity check; we need the audio item to set as sound
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // An out-of-range position gives null and the could-not-get-item toast.
    AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (track == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams can't be set as sound
    if (track.type.isLive()) {
      // getRingtoneTypeLabel puts the sound kind into the message, e.g. "alarm sound".
      Toast.makeText(
        this,
        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)),
        Toast.LENGTH_LONG).show();
      return;
    }

    // Ringtones need a phone
    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // Spawn service to set the sound
    Intent intent=new Intent(this, SetRingtoneService.class);
    // The track travels as a Parcelable and the folder separately, so the service can resolve
    // bundled files.
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_ITEM", track);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * Throws for any type other than the three RingtoneManager types used here.
   */
  private String getRingtoneTypeLabel(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  // Sets the track title
  private void setTrackTitle(String statusText) {
    // statusText is updated even when no title view exists yet, so the saved state still holds the
    // latest text.
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  // Sets the current time
  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  // Sets the total time
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  // Plays the specified track
  private void playTrack(int position) {
    // The local index moves first, but the track is read from the adapter, so nothing plays
    // without an adapter item or a service. After PLAY is sent with the index, the cached title
    // view is dropped; an unbound service is bound with the same intent so onServiceConnected
    // refreshes the controls, otherwise they refresh at once.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
    // The adapter's item at this position is read only to confirm the row exists; the intent sends
    // the index itself.
    AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (track == null || audioService == null) {
      return;
    }

    // Update service's playlist
    audioService.setPlaylist(playlist);
    audioService.trackIndex = 0;
    audioService.setAutoResume(false);

    // Start playing
    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    i.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", position);
    startService(i);

    // Dropping the cached view makes refreshPlaybackUi replace the title with the service's
    // now-playing text.
    trackTitleView = null;

    if (!serviceBound) {
      bindRequested = true;
      // bindRequested is set first so onStart does not bind a second time.
      bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  // Returns the event name
  private static String getEventName() {
    // Example: gives "audio_event".
    return "Audio".toLowerCase() + "_" + "event";
  }

  // Clears the pending track-info fetch
  void resetTrackInfo() {
    currentTrackTask = null;
    pendingTrack = null;
  }

  // The track-info dialog opens at its top
  void setupScrollIndicator() {
    trackInfoScrollY = 0;
  }

  // The dialog's views are filled when it is prepared
  void refreshTrackInfoDisplay() {
  }

  // True if the uri differs from the last one whose status page failed
  private boolean hasNewHtml(String trackUrl) {
    // A null uri counts as not new, so a live track without a uri goes to the no-info path.
    return trackUrl != null && !trackUrl.equals(lastHtml);
  }

  // True if the cached file exists on disk
  private boolean isCacheFilePresent(String fileName) {
    // Needs the cache service to resolve the path; a null or empty name or an unbound service
    // counts as absent.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  // Reset the title blinker
  private void resetTitleBlink() {
    // Does nothing until the time view has been looked up, since setCurrentTime caches it.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Refreshes the adapter
  private void refreshAdapter() {
    // Creates the TrackAdapter on first use, passing this activity as context and as its click and
    // menu listeners, or gives the existing adapter the new playlist. Auto-play follows the same
    // idle rule as onServiceConnected: an explicit track clears autoPlayTrack, both paths clear
    // autoPlayPending, and nothing is consumed while the playlist or service is missing.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // The row layout is specific to this screen.
      recyclerView.setAdapter(new TrackAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio562071));
    } else {
      TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    restoreListPosition();

    // Auto-play if requested
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // Expands the playlist from resources
  private void expandPlaylist() {
    // Puts a playlist built with no tracks added, but with the current modes, into the manager
    // before sending EXPAND with the four resource array ids, and asks for a save afterwards; the
    // result comes back as PLAYLIST_EXPANDED. The spinner starts here and stops in the receiver.
    Intent intent = new Intent("com.prilato.TheChainsmokers.CloserftHalsey.Audio562071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562071_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio562071/playlist_3";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager receives the playlist through this static slot before the service starts.
    Audio562071_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562071_track_files);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562071_track_titles);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562071_track_descriptions);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562071_track_types);
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.FILENAME", "Audio562071_playlist.json");
    intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  // Syncs the cache status of the playlist's tracks with the files and the player
  final class CacheSyncTask extends AsyncTask {
    /**
     * Runs on a background thread and reads the activity's fields directly, checking each playlist
     * row's cache entry against the files on disk and the player. With a service it also starts
     * queued auto-downloads, stops rows that are no longer current and marks the current row as
     * streaming, playing or paused. It returns whether anything changed, and onPostExecute redraws
     * the rows only then.
     */
    Audio562071 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Storage availability and the auto-download setting are read once per run, not per row.
        boolean cached = CachePrefs.isStorageAvailable();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean matchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // currentTrack is AudioItem.empty() when the service plays another playlist; isCurrent
          // is also combined with matchingPlaylist below.
          AudioItem currentTrack = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // Rows are keyed by uri in the cache.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String id = item.uri;
              boolean isCurrent = item.isSameAs(currentTrack);

              if (activity.audioCacheService.hasEntry(id)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

                // Example: an entry flagged downloaded but with storage unavailable or the file
                // missing has its flag cleared. An unflagged entry with status DOWNLOADED gets the
                // flag if the file exists, otherwise its status drops to NONE.
                if (cacheItem.downloaded) {
                  if (!(cached && activity.isCacheFilePresent(cacheItem.fileName))) {
                    // Marked as downloaded, but the file is gone
                    activity.audioCacheService.setDownloadedFlag(id, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloadedFlag(id, true);
                  } else {
                    activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheItemStatus status = cacheItem.status;

                // Auto-download starts queued rows that are downloadable and not live; rows still
                // marked playing or streaming that are not the current track become STOPPED.
                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!matchingPlaylist || !isCurrent)) {
                  activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }

              // Reflect the player state on the current track
              if (matchingPlaylist && isCurrent) {
                // The current row's status follows the player even when it has no cache entry.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.PLAYING);
                  }
                } else {
                  // A current row that is neither playing nor paused keeps its status and does not
                  // count as a change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the downloaded flag and file presence are checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String id = item.uri;

              if (activity.audioCacheService.hasEntry(id)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);

                if (cacheItem.downloaded) {
                  if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  // Marked as downloaded, but the file is gone
                  activity.audioCacheService.setDownloadedFlag(id, false);
                } else {
                  // An unflagged entry is touched only when its status is DOWNLOADED.
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (cached && activity.isCacheFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloadedFlag(id, true);
                  } else {
                    activity.audioCacheService.setStatus(id, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object objResult) {
      // The Boolean comes from doInBackground; the redraw is skipped after cancellation or when
      // the list view is gone.
      Boolean result = (Boolean) objResult;

      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
