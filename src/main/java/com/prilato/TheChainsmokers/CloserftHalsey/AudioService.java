package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with android.media.MediaPlayer: bundled assets through their
 * AssetFileDescriptor, remote files and live streams by URL, and a downloaded remote file from its
 * copy in the shared audio cache. Screens bind it (START) and send it PLAY, PAUSE, STOP, PREV and
 * NEXT; it answers with local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service
  implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  public enum PlaybackState
  {
    Stopped,
    Preparing,
    Playing,
    Paused
  }

  private static final String PREFIX = "com.prilato.TheChainsmokers.CloserftHalsey.";
  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_PREV = PREFIX + "audio.action.PREV";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

  /** The cache every screen selects (AudioCacheService.selectCache); it is registered under this name. */
  private static final String SHARED_CACHE = "audio_cache.dat";
  private static final String CHANNEL_ID = "audio_player";
  private static final int NOTIFICATION_ID = 5620;

  /** The running instance, for the managers' static hooks. */
  private static volatile AudioService instance;

  /**
   * Index to play once the list a PLAY request waits for arrives (see onPlaylistLoaded). Screens
   * zero it, with setAutoResume(false), after handing over a list of their own.
   */
  public int trackIndex;
  private boolean autoResume;
  private String pendingPlaylistId;
  private PendingIntent pendingLoadIntent;

  private Playlist playlist;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private PlaybackState state = PlaybackState.Stopped;
  private PlayerType playerType = PlayerType.STREAM;
  private MediaPlayer player;
  private AudioItem currentItem;
  private boolean streaming;
  private String ownerClassName;
  private Handler handler;
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.handler = new Handler(Looper.getMainLooper());
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    readPlayerType(intent);
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // A started service that has nothing to play need not outlive its last client.
    if (this.state == PlaybackState.Stopped)
    {
      stopSelf();
    }
    return false;
  }

  @Override
  public void onDestroy()
  {
    if (instance == this)
    {
      instance = null;
    }
    releasePlayer();
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action))
    {
      readPlayerType(intent);
      handlePlay(intent);
    }
    else if (ACTION_PAUSE.equals(action))
    {
      pause();
    }
    else if (ACTION_STOP.equals(action))
    {
      this.autoResume = false;
      stop();
      stopSelf();
    }
    else if (ACTION_PREV.equals(action))
    {
      if ((this.playlist != null) && (this.playlist.previous()))
      {
        play(this.playlist.getCurrentIndex());
      }
    }
    else if (ACTION_NEXT.equals(action))
    {
      if ((this.playlist != null) && (this.playlist.next(Playlist.Advance.MANUAL)))
      {
        play(this.playlist.getCurrentIndex());
      }
    }
    else if (ACTION_START.equals(action))
    {
      readPlayerType(intent);
    }
    return START_NOT_STICKY;
  }

  private void readPlayerType(Intent intent)
  {
    int type = intent != null ? intent.getIntExtra(EXTRA_PLAYER_TYPE, 0) : 0;
    if ((type >= 0) && (type < PlayerType.values().length))
    {
      this.playerType = PlayerType.values()[type];
    }
  }

  /**
   * PLAY with PLAYLIST_ID names the list the index belongs to (download and play). If the service
   * holds another list, that list is loaded first through PLAYLIST_LOAD_INTENT, and the track
   * starts when the manager hands it over. Without PLAYLIST_ID the index is in the service's list;
   * -1 means its current track. The current track resumes if paused and is left alone if playing.
   */
  private void handlePlay(Intent intent)
  {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if ((playlistId != null) && (loadIntent != null) && ((this.playlist == null) || (!playlistId.equals(this.playlist.id))))
    {
      this.trackIndex = index;
      this.autoResume = true;
      this.pendingPlaylistId = playlistId;
      this.pendingLoadIntent = loadIntent;
      sendLoadIntent();
      return;
    }
    if (this.playlist == null)
    {
      return;
    }
    if (index == -1)
    {
      index = this.playlist.getCurrentIndex();
    }
    AudioItem item = this.playlist.getItem(index);
    if ((item != null) && (this.player != null) && (AudioItem.areSame(item, this.currentItem)))
    {
      this.playlist.setCurrentIndex(index);
      if (this.state == PlaybackState.Paused)
      {
        this.player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    play(index);
  }

  private void sendLoadIntent()
  {
    PendingIntent loadIntent = this.pendingLoadIntent;
    this.pendingLoadIntent = null;
    if (loadIntent != null)
    {
      try
      {
        loadIntent.send();
      }
      catch (PendingIntent.CanceledException e)
      {
        this.autoResume = false;
      }
    }
  }

  /**
   * Called by a PlaylistManager, on its own thread, when it has read a fresh list from its file.
   */
  public static void onPlaylistLoaded(final Playlist playlist)
  {
    final AudioService service = instance;
    if ((service != null) && (playlist != null))
    {
      service.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          service.playlistArrived(playlist);
        }
      });
    }
  }

  /**
   * Called by a PlaylistManager, on its own thread, when it has built a list from its resource
   * arrays; a start waiting for that list plays it as it would a loaded one.
   */
  public static void onPlaylistExpanded(final Playlist playlist)
  {
    onPlaylistLoaded(playlist);
  }

  private void playlistArrived(Playlist list)
  {
    if ((!this.autoResume) || (list.id == null) || (!list.id.equals(this.pendingPlaylistId)))
    {
      return;
    }
    this.autoResume = false;
    this.pendingPlaylistId = null;
    this.pendingLoadIntent = null;
    setPlaylist(list);
    int index = list.isValidIndex(this.trackIndex) ? this.trackIndex : list.getCurrentIndex();
    this.trackIndex = 0;
    play(index);
  }

  /**
   * Starts the track at index of the service's list from its beginning.
   */
  private void play(int index)
  {
    AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
    if (item == null)
    {
      return;
    }
    this.playlist.setCurrentIndex(index);
    releasePlayer();
    if ((this.currentItem != null) && (!this.currentItem.isSameAs(item)))
    {
      setCacheStatus(this.currentItem, CacheItem.CacheItemStatus.STOPPED);
    }
    this.currentItem = item;
    Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
    trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
    this.broadcastManager.sendBroadcast(trackChanged);

    this.player = new MediaPlayer();
    this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
    this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    this.player.setOnPreparedListener(this);
    this.player.setOnCompletionListener(this);
    this.player.setOnErrorListener(this);
    this.player.setOnSeekCompleteListener(this);
    try
    {
      if (item.isAsset())
      {
        String folder = this.playlist.folder;
        AssetFileDescriptor afd = getAssets().openFd(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
        this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        this.streaming = false;
      }
      else
      {
        String cachedPath = item.isDownloadable() ? getCachedPath(item.uri) : null;
        this.streaming = cachedPath == null;
        this.player.setDataSource(this.streaming ? item.uri : cachedPath);
      }
    }
    catch (IOException | RuntimeException e)
    {
      fail(item);
      return;
    }
    setState(PlaybackState.Preparing);
    sendNowPlayingText();
    this.player.prepareAsync();
  }

  /** The downloaded copy of a remote file, or null when the shared cache has none on storage. */
  private static String getCachedPath(String uri)
  {
    AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
    if ((cache != null) && (cache.isReady(uri)))
    {
      String path = cache.getFilePath(uri);
      if ((path != null) && (path.length() > 0) && (new File(path).exists()))
      {
        return path;
      }
    }
    return null;
  }

  /** Keeps the shared cache's row state of a remote file in line with the player. */
  private static void setCacheStatus(AudioItem item, CacheItem.CacheItemStatus status)
  {
    if ((item != null) && (item.isDownloadable()))
    {
      AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
      if (cache != null)
      {
        cache.setStatus(item.uri, status);
      }
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    if (mp == this.player)
    {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  /** At a track's end the list steps by its repeat mode; with repeat OFF playback stops after the last track. */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if (mp != this.player)
    {
      return;
    }
    if ((this.playlist != null) && (this.playlist.next(Playlist.Advance.AUTOMATIC)))
    {
      play(this.playlist.getCurrentIndex());
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    if (mp == this.player)
    {
      fail(this.currentItem);
    }
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    if (mp == this.player)
    {
      Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
      this.broadcastManager.sendBroadcast(intent);
    }
  }

  /** Stops and reports the failure; the message replaces the track title on the screens. */
  private void fail(AudioItem item)
  {
    releasePlayer();
    setState(PlaybackState.Stopped);
    String title = item == null ? "" : ((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + title);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void pause()
  {
    if ((this.player != null) && (this.state == PlaybackState.Playing))
    {
      this.player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop()
  {
    if (this.player != null)
    {
      releasePlayer();
      setState(PlaybackState.Stopped);
      sendNowPlayingText();
    }
  }

  private void releasePlayer()
  {
    if (this.player != null)
    {
      this.player.release();
      this.player = null;
    }
  }

  private void setState(PlaybackState newState)
  {
    this.state = newState;
    if (this.playlist != null)
    {
      this.playlist.playbackState = newState;
    }
    switch (newState)
    {
    case Playing:
      setCacheStatus(this.currentItem, this.streaming ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING);
      startForeground(NOTIFICATION_ID, buildNotification());
      break;
    case Paused:
      setCacheStatus(this.currentItem, CacheItem.CacheItemStatus.PAUSED);
      stopForeground(false);
      break;
    case Stopped:
      setCacheStatus(this.currentItem, CacheItem.CacheItemStatus.STOPPED);
      stopForeground(true);
      break;
    default:
      break;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType.ordinal());
    this.broadcastManager.sendBroadcast(intent);
  }

  private void sendNowPlayingText()
  {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Opens the screen that owns the list (an expanded list may not name it: the last known owner of
   * that list is kept), without starting a track, as fromNotification tells it.
   */
  private Notification buildNotification()
  {
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (manager != null) && (manager.getNotificationChannel(CHANNEL_ID) == null))
    {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(getNowPlayingText())
      .setOngoing(true);
    if ((this.playlist != null) && (this.playlist.name != null))
    {
      builder.setContentText(this.playlist.name);
    }
    if (this.ownerClassName != null)
    {
      Intent intent = new Intent().setClassName(this, this.ownerClassName);
      intent.putExtra("AutoPlayTrack", -1);
      intent.putExtra("fromNotification", true);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
    }
    return builder.build();
  }

  public Playlist getPlaylist()
  {
    return this.playlist;
  }

  /**
   * Hands the service a list. The track playing goes on; the list's index and modes decide what
   * follows it.
   */
  public void setPlaylist(Playlist playlist)
  {
    if (playlist != null)
    {
      if (playlist.ownerClassName != null)
      {
        this.ownerClassName = playlist.ownerClassName;
      }
      else if ((this.playlist == null) || (!playlist.isSameAs(this.playlist)))
      {
        this.ownerClassName = null;
      }
      playlist.playbackState = this.state;
    }
    this.playlist = playlist;
  }

  /** false drops a start that waits for a list to be loaded. */
  public void setAutoResume(boolean autoResume)
  {
    this.autoResume = autoResume;
  }

  public PlaybackState getState()
  {
    return this.state;
  }

  public boolean isPlaying()
  {
    return this.state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return this.state == PlaybackState.Paused;
  }

  public boolean isStopped()
  {
    return this.state == PlaybackState.Stopped;
  }

  /** true while the track comes from the network (a live stream, or a remote file not downloaded). */
  public boolean isStreaming()
  {
    return (this.player != null) && (this.streaming);
  }

  /** true while a track is loaded: preparing, playing or paused. */
  public boolean hasTrack()
  {
    return (this.player != null) && (this.currentItem != null);
  }

  /** The track last started; it stays current after a stop. */
  public AudioItem getCurrentItem()
  {
    return this.currentItem;
  }

  /** The loaded track's title (its uri when it has none); empty without a track. */
  public String getNowPlayingText()
  {
    if (!hasTrack())
    {
      return "";
    }
    String title = this.currentItem.title;
    return (title != null) && (title.length() > 0) ? title : this.currentItem.uri;
  }

  /** @return the position in ms, or -1 when no prepared track. */
  public int getPosition()
  {
    if ((this.player != null) && ((this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused)))
    {
      return this.player.getCurrentPosition();
    }
    return -1;
  }

  /** @return the duration in ms, or -1 when unknown (no prepared track, or a live stream). */
  public int getDuration()
  {
    if ((this.player != null) && ((this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused)))
    {
      int duration = this.player.getDuration();
      return duration > 0 ? duration : -1;
    }
    return -1;
  }

  /** Moves a prepared file track to ms; POSITION_CHANGED follows once the player has moved. */
  public void seekTo(int ms)
  {
    if ((this.player != null) && ((this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused)) && (this.currentItem != null) && (!this.currentItem.type.isLive()))
    {
      this.player.seekTo(ms);
    }
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
  }

  public void setRepeatMode(Playlist.RepeatMode mode)
  {
    this.repeatMode = mode;
    if (this.playlist != null)
    {
      this.playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPrevAction()
  {
    return ACTION_PREV;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }
}
