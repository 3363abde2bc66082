/*
 * Drives AudioService directly through onStartCommand, with Robolectric's ShadowMediaPlayer in
 * place of real playback, and checks how it walks a Playlist. setUp resets shared statics,
 * installs a media provider that records every data source the player is given, creates the
 * service and listens for its local error broadcast. Each test then builds a list with playlist(),
 * which also hands it to the service, and issues commands through send(). finishTrack() moves the
 * clock past a track's length, so the tests can check what the service plays next. The last two
 * tests send a PLAY for a list the service does not hold, which it must load through a
 * PendingIntent before playing.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback rules the screens rely on: advance by repeat mode, shuffle order, previous/next, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
  private static final String MEDIA = "http://localhost:18562/media/";
  private AudioService service;
  /**
   * Error intents the service broadcasts under its ERROR action, gathered by the receiver
   * registered in setUp; badSourceBroadcastsAnErrorAndStops expects exactly one.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  /**
   * Every data source the shadow player was handed, in order, so the last entry is the file or URI
   * the service opened most recently.
   */
  private final List<DataSource> sources = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    // Runs first so that static state left by an earlier test does not carry into this one.
    AppTestSupport.resetStatics();
    // Each source prepares at once and lasts 10 s.
    ShadowMediaPlayer.setMediaInfoProvider(source ->
    {
      this.sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(10000, 0);
    });
    // Only create() runs here, so the service exists but has not been started; the tests call
    // onStartCommand themselves.
    this.service = Robolectric.buildService(AudioService.class).create().get();
    // The filter matches only the ERROR action, so no other local broadcast reaches the list.
    LocalBroadcastManager.getInstance(this.service).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        AudioServiceTest.this.broadcasts.add(intent);
      }
    }, new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.broadcast.ERROR"));
  }

  @After
  public void tearDown()
  {
    // Puts null back under the shared cache name, which downloadedTrackPlaysFromItsCachedFile
    // fills with its own map.
    AudioCacheService.registerCache("audio_cache.dat", null);
  }

  /**
   * Builds remote tracks whose URIs are MEDIA plus each file name and whose titles are the bare
   * file names, so playing() returns values such as "song2.wav"; descriptions are left null. The
   * list is set on the service and also returned, for tests that inspect its index.
   */
  private Playlist playlist(Playlist.RepeatMode repeat, String... files)
  {
    int n = files.length;
    String[] uris = new String[n];
    String[] types = new String[n];
    for (int i = 0; i < n; i++)
    {
      uris[i] = MEDIA + files[i];
      types[i] = "remote";
    }
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/playlist_0", "Test/playlist_0");
    builder.ownerClassName = "com.prilato.TheChainsmokers.CloserftHalsey.Audio562038";
    builder.repeatMode = repeat;
    // The four arrays are parallel: entry i of each describes the same track.
    Playlist list = builder.addTracks(uris, files, new String[n], types).build();
    this.service.setPlaylist(list);
    return list;
  }

  /**
   * Sends one command the way the system would, with startId 1. An index of -2 means the
   * TRACK_INDEX extra is left out entirely; any other value, including -1, is put in the intent.
   */
  private void send(String action, int index)
  {
    Intent intent = new Intent(action, null, this.service, AudioService.class);
    if (index != -2)
    {
      intent.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", index);
    }
    this.service.onStartCommand(intent, 0, 1);
    // Lets work the service posted to the main looper run before the test asserts.
    AppTestSupport.idle();
  }

  /** Lets the playing track reach its end. */
  private void finishTrack()
  {
    // 10500 ms is 500 ms past the 10000 ms each source reports, so the track has ended when this
    // returns.
    AppTestSupport.advance(10500);
  }

  private String playing()
  {
    // Reads the title of the service's current item; playlist() makes titles equal to file names.
    return this.service.getCurrentItem().title;
  }

  @Test
  public void repeatOffStopsAfterTheLastTrack()
  {
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav");
    send(this.service.getPlayAction(), 0);
    assertTrue(this.service.isPlaying());
    // At the end of song1's 10 s the service moves on to index 1 by itself.
    finishTrack();
    assertEquals("song2.wav", playing());
    assertTrue(this.service.isPlaying());
    finishTrack();
    // With repeat off, the end of the last track stops playback and resets the position to -1
    // instead of wrapping.
    assertTrue(this.service.isStopped());
    assertEquals(-1, this.service.getPosition());
  }

  @Test
  public void repeatOneTrackPlaysTheTrackAgain()
  {
    // Starting at index 1, two track ends still leave the index at 1, so ONE_TRACK replays the
    // track instead of advancing.
    Playlist list = playlist(Playlist.RepeatMode.ONE_TRACK, "song1.wav", "song2.wav");
    send(this.service.getPlayAction(), 1);
    finishTrack();
    finishTrack();
    assertEquals("song2.wav", playing());
    assertEquals(1, list.getCurrentIndex());
    assertTrue(this.service.isPlaying());
  }

  @Test
  public void repeatAllTracksWrapsToTheFirst()
  {
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav");
    // The list is built with OFF and switched through the service, so this also checks that
    // setRepeatMode reaches the playlist the service holds.
    this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send(this.service.getPlayAction(), 1);
    // Starting at the last index, 1, one track end wraps to index 0.
    finishTrack();
    assertEquals("song1.wav", playing());
    assertTrue(this.service.isPlaying());
  }

  @Test
  public void shuffledListIsPlayedInItsNewOrder()
  {
    // Five entries; the ?slow=1 query gives the last two URIs and titles that differ from song1
    // and song2.
    Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS, "song1.wav", "song2.wav", "song3.wav", "song1.wav?slow=1", "song2.wav?slow=1");
    list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    list.shuffle();
    send(this.service.getPlayAction(), 0);
    // After the i-th track end, the expected track is item i % 5 in shuffled order; for i = 5 that
    // is item 0, the wrap ALL_TRACKS allows.
    for (int i = 1; i <= list.size(); i++)
    {
      finishTrack();
      assertEquals(list.getItem(i % list.size()).title, playing());
    }
  }

  @Test
  public void previousAndNextStepAndWrap()
  {
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav", "song3.wav");
    send(this.service.getPlayAction(), 0);
    // Previous from index 0 wraps to index 2, and next from index 2 wraps to 0, even with repeat
    // OFF, because these are manual steps.
    send(this.service.getPrevAction(), -2);
    assertEquals("song3.wav", playing());
    send(this.service.getNextAction(), -2);
    assertEquals("song1.wav", playing());
    send(this.service.getNextAction(), -2);
    assertEquals("song2.wav", playing());
    assertTrue(this.service.isPlaying());
  }

  @Test
  public void pauseResumesTheSameTrackAndStopEndsIt()
  {
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav");
    send(this.service.getPlayAction(), 1);
    // Three seconds into song2, so the pause happens partway through the track.
    AppTestSupport.advance(3000);
    send(this.service.getPauseAction(), -2);
    assertTrue(this.service.isPaused());
    int position = this.service.getPosition();
    // Sends -1 as the index; the assertions expect the paused song2 to resume from its position,
    // not from the start.
    send(this.service.getPlayAction(), -1);
    assertTrue(this.service.isPlaying());
    assertEquals("song2.wav", playing());
    assertTrue(this.service.getPosition() >= position);
    send(this.service.getStopAction(), -2);
    assertTrue(this.service.isStopped());
    // Stop also clears the now-playing text to an empty string.
    assertEquals("", this.service.getNowPlayingText());
  }

  @Test
  public void badSourceBroadcastsAnErrorAndStops()
  {
    // The shadow player throws this IOException when it is given song2's source, so preparing
    // index 1 fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "song2.wav"), new IOException("unreachable"));
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav");
    send(this.service.getPlayAction(), 1);
    assertTrue(this.service.isStopped());
    assertEquals(1, this.broadcasts.size());
    String message = this.broadcasts.get(0).getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE");
    assertNotNull(message);
    // The message must name the file that failed.
    assertTrue(message.contains("song2.wav"));
  }

  @Test
  public void downloadedTrackPlaysFromItsCachedFile() throws IOException
  {
    String uri = MEDIA + "song1.wav";
    // A real temporary file, so the cached path exists on disk.
    File copy = File.createTempFile("song1", ".wav");
    AudioCacheMap cache = new AudioCacheMap(16, null);
    cache.setPath(uri, copy.getPath());
    cache.setDownloadedFlag(uri, true);
    // Registered under the shared cache name, where the service finds it; tearDown replaces it
    // with null.
    AudioCacheService.registerCache("audio_cache.dat", cache);
    playlist(Playlist.RepeatMode.OFF, "song1.wav", "song2.wav");

    send(this.service.getPlayAction(), 0);
    // The last source opened is the local copy, not the remote URI.
    assertEquals(DataSource.toDataSource(copy.getPath()), this.sources.get(this.sources.size() - 1));
    assertEquals(CacheItem.CacheItemStatus.PLAYING, cache.getStatus(uri));
    send(this.service.getPauseAction(), -2);
    assertEquals(CacheItem.CacheItemStatus.PAUSED, cache.getStatus(uri));

    // Next moves to song2, which has no cache entry and so streams from MEDIA, while song1's cache
    // item changes to STOPPED.
    send(this.service.getNextAction(), -2);
    assertEquals(DataSource.toDataSource(MEDIA + "song2.wav"), this.sources.get(this.sources.size() - 1));
    assertEquals(CacheItem.CacheItemStatus.STOPPED, cache.getStatus(uri));
    assertEquals(CacheItem.CacheItemStatus.STREAMING, cache.getStatus(MEDIA + "song2.wav"));
  }

  @Test
  public void playForAnotherListLoadsItThenPlaysTheTrack() throws Exception
  {
    playlist(Playlist.RepeatMode.OFF, "song1.wav");
    Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Other/playlist_0", "Other/playlist_0");
    final Playlist loaded = other.addTracks(new String[] { MEDIA + "song2.wav", MEDIA + "song3.wav" }, new String[] { "two", "three" }, new String[2], new String[] { "remote", "remote" }).build();
    // An explicit intent naming the list's manager class; the service is expected to start it
    // instead of playing.
    Intent load = new Intent("LOAD").setClassName(this.service, "com.prilato.TheChainsmokers.CloserftHalsey.Audio562038_PlaylistManager");
    Intent play = new Intent(this.service.getPlayAction(), null, this.service, AudioService.class);
    play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", 1);
    play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", loaded.id);
    play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.service, 1, load, PendingIntent.FLAG_IMMUTABLE));
    // The PLAYLIST_ID differs from the current "Test/playlist_0", so the service cannot play index
    // 1 yet.
    this.service.onStartCommand(play, 0, 1);
    // The load intent was sent through the PendingIntent, and it shows up as the next service the
    // application shadow started.
    assertEquals("LOAD", shadowOf(AppTestSupport.app()).getNextStartedService().getAction());
    assertTrue(this.service.isStopped());

    // onPlaylistLoaded is called from a separate thread, the way a manager would deliver it, and
    // then joined; idle() runs whatever it posted to the main looper.
    Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
    manager.start();
    manager.join();
    AppTestSupport.idle();
    // An identity check: the service keeps the loaded object itself and plays its index 1, whose
    // title is "three".
    assertTrue(this.service.getPlaylist() == loaded);
    assertEquals("three", playing());
    assertTrue(this.service.isPlaying());
  }

  /** A PLAY for another list that its manager has to build from the screen's arrays plays from the built list. */
  @Test
  public void playForAnotherListPlaysItOnceItsManagerHasExpandedIt() throws Exception
  {
    // the screens' arrays name M3U lists on the stub server
    AppTestSupport.startServer();
    playlist(Playlist.RepeatMode.OFF, "song1.wav");
    String pm = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.";
    for (String screen : new String[] { "38", "43", "66", "71", "83", "88" })
    {
      String name = "Audio5620" + screen;
      String id = name + "/playlist";
      // The manager class is found by reflection from the package and screen name, for example
      // Audio562038_PlaylistManager.
      Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
      Intent play = new Intent(this.service.getPlayAction(), null, this.service, AudioService.class);
      play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.TRACK_INDEX", 1);
      play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_ID", id);
      play.putExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.service, 1, new Intent("LOAD").setClass(this.service, manager), PendingIntent.FLAG_IMMUTABLE));
      this.service.onStartCommand(play, 0, 1);
      // Before the expansion, gives the manager an empty list carrying the same id as the PLAY.
      manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.PlaylistBuilder(id, id).build());
      // The EXPAND action carries the resource ids of the screen's four parallel track arrays.
      Intent expand = new Intent("com.prilato.TheChainsmokers.CloserftHalsey." + name + ".PlaylistManager.action.EXPAND", null, this.service, manager);
      expand.putExtra(pm + "FILES_RES_ID", array(name + "_track_files")).putExtra(pm + "TITLES_RES_ID", array(name + "_track_titles"));
      expand.putExtra(pm + "DESCRIPTIONS_RES_ID", array(name + "_track_descriptions")).putExtra(pm + "TRACK_TYPES_RES_ID", array(name + "_track_types"));
      this.service.startService(expand);
      // The expansion finishes after startService returns, so the test polls for up to 5 s until a
      // list with this id is playing.
      AppTestSupport.waitUntil(() -> this.service.isPlaying() && this.service.getPlaylist().id.equals(id), 5000);
      // The track playing must be entry 1 of the screen's title array.
      assertEquals(this.service.getResources().getStringArray(array(name + "_track_titles"))[1], playing());
    }
  }

  /**
   * Looks up an array resource by name; Android's getIdentifier returns 0 when no such resource
   * exists.
   */
  private int array(String name)
  {
    return this.service.getResources().getIdentifier(name, "array", this.service.getPackageName());
  }
}
