/*
 * Tests Playlist by itself, without the player service: stepping with next and previous under each
 * repeat mode, shuffling, parsing M3U text, building a list whose "playlist" entries are fetched
 * over HTTP, cancelling such a build, and writing and reading a list file. list() builds remote
 * tracks in memory and never touches the network. serve() starts a local HttpServer that answers
 * every path with one status and body, optionally held back by a latch, and stopServer closes it
 * after each test.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
  /**
   * Set only by serve(), and null in tests that make no HTTP request.
   */
  private HttpServer server;

  @After
  public void stopServer()
  {
    if (server != null)
      server.stop(0);
  }

  /**
   * Track i gets URI song<i>.wav and title "Song i", is remote and has an empty description; for
   * example, list(3) gives Song 0 to Song 2. Two calls with the same count give equal lists, which
   * shuffleKeepsTheCurrentTrack relies on.
   */
  private static Playlist list(int count)
  {
    String[] files = new String[count];
    String[] titles = new String[count];
    String[] descriptions = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++)
    {
      files[i] = "http://localhost/media/song" + i + ".wav";
      titles[i] = "Song " + i;
      descriptions[i] = "";
      types[i] = "remote";
    }
    return new Playlist.PlaylistBuilder("Audio562038/playlist_0", null).addTracks(files, titles, descriptions, types).build();
  }

  private String serve(final int status, final String body, final CountDownLatch hold) throws IOException
  {
    // Port 0 lets the system choose a free port, which is read back from the bound address to
    // build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The root context answers every path, so the /lists/radio.m3u path in the returned URL does
    // not affect the response.
    server.createContext("/", exchange -> {
      try
      {
        if (hold != null)
          hold.await(20, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      byte[] data = body.getBytes("UTF-8");
      // The declared length is the UTF-8 byte count, so the client reads the whole body.
      exchange.sendResponseHeaders(status, data.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(data);
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/radio.m3u";
  }

  @Test
  public void nextFollowsRepeatModeAtTrackEnd()
  {
    Playlist playlist = list(3);
    playlist.setCurrentIndex(2);
    // Index 2 is the last of three, and under the repeat mode the list starts with, an automatic
    // step there returns false and stays at 2.
    assertFalse(playlist.next(Playlist.Advance.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK makes an automatic step return true and keep index 2.
    assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
    assertEquals(2, playlist.getCurrentIndex());
    // A manual step ignores ONE_TRACK and wraps from 2 to 0.
    playlist.next(Playlist.Advance.MANUAL);
    assertEquals(0, playlist.getCurrentIndex());

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(2);
    // ALL_TRACKS wraps from 2 to 0, and previous then wraps from 0 back to 2.
    assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.previous();
    assertEquals(2, playlist.getCurrentIndex());
    // Indexes out of range give null instead of throwing.
    assertNull(playlist.getItem(3));
    assertNull(playlist.getItem(-1));
  }

  @Test
  public void shuffleKeepsTheCurrentTrack()
  {
    Playlist playlist = list(20);
    playlist.setCurrentIndex(5);
    AudioItem current = playlist.getCurrentItem();
    // A fresh list in the original order, to compare against.
    Playlist before = list(20);
    playlist.shuffle();
    // The object at the current index is the same one after shuffling.
    assertSame(current, playlist.getCurrentItem());
    assertFalse(playlist.hasSameOrder(before));
    Set<String> uris = new HashSet<String>();
    for (int i = 0; i < playlist.size(); i++)
      uris.add(playlist.getTrackUri(i));
    // Twenty distinct URIs show the shuffle neither lost nor duplicated a track.
    assertEquals(20, uris.size());
    // Two fresh builds compare as the same order, so the earlier false comes from the shuffle.
    assertTrue(before.hasSameOrder(list(20)));
  }

  @Test
  public void m3uEntriesBecomeTracks() throws IOException
  {
    // Three entries: a titled track, an entry with duration -1 under a /live/ path that must come
    // out live, and a bare URI after a blank line.
    List<AudioItem> items = Playlist.parseM3u(new StringReader(
        "#EXTM3U\n#EXTINF:3,Song One\nhttp://h/media/song1.wav\n\n#EXTINF:-1,Radio\nhttp://h/live/station1\nhttp://h/media/x.wav\n"), "d");
    assertEquals(3, items.size());
    assertEquals("Song One", items.get(0).title);
    assertTrue(items.get(0).isDownloadable());
    assertTrue(items.get(1).type.isLive());
    // An entry with no #EXTINF line takes its URI as its title.
    assertEquals("http://h/media/x.wav", items.get(2).title);
  }

  @Test
  public void buildExpandsAPlaylistEntryFromItsUrl() throws IOException
  {
    String url = serve(200, "#EXTM3U\n#EXTINF:3,Song One\nhttp://h/media/song1.wav\n", null);
    Playlist playlist = new Playlist.PlaylistBuilder("Audio562038/playlist_0", "Audio562038/playlist_0")
        .addTracks(new String[] { "a.wav", url }, new String[] { "A", "List" }, new String[] { "", "from list" },
            new String[] { "asset", "playlist" }).build();
    // The "playlist" entry's URL is fetched and replaced by the single track it lists, and that
    // track keeps the entry's description.
    assertEquals(2, playlist.size());
    assertTrue(playlist.getItem(0).isAsset());
    // folder comes from the builder's second argument.
    assertEquals("Audio562038/playlist_0", playlist.folder);
    assertEquals("Song One", playlist.getItem(1).title);
    assertEquals("from list", playlist.getItem(1).description);
  }

  @Test
  public void buildFailsWhenTheListCannotBeFetched() throws IOException
  {
    String url = serve(500, "error", null);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name")
        .addTracks(new String[] { url }, new String[] { "List" }, new String[] { "" }, new String[] { "playlist" });
    assertNull(builder.build());
    // A 500 response makes build return null with isCancelled still false, which tells a failure
    // apart from a cancel.
    assertFalse(builder.isCancelled());
  }

  @Test
  public void cancelFromAnotherThreadStopsTheBuild() throws Exception
  {
    CountDownLatch hold = new CountDownLatch(1);
    // The server holds its reply for up to 20 s.
    String url = serve(200, "#EXTM3U\nhttp://h/media/song1.wav\n", hold);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name")
        .addTracks(new String[] { url }, new String[] { "List" }, new String[] { "" }, new String[] { "playlist" });
    Thread canceller = new Thread(() -> {
      try
      {
        // Polls every 10 ms until the build is running, then waits another 200 ms so the cancel
        // arrives during the fetch.
        while (!builder.isRunning())
          Thread.sleep(10);
        Thread.sleep(200);
      }
      catch (InterruptedException e)
      {
        return;
      }
      builder.cancel();
    });
    canceller.start();
    long start = System.currentTimeMillis();
    assertNull(builder.build());
    // Returning in well under 10 s shows that cancel did not wait for the held reply.
    assertTrue(System.currentTimeMillis() - start < 10000);
    assertTrue(builder.isCancelled());
    // Releases the held handler so the server can stop.
    hold.countDown();
  }

  @Test
  public void onlyAListWithAPlaylistEntryIsExpandable()
  {
    Context context = RuntimeEnvironment.getApplication();
    // Audio562038's arrays include a playlist entry and Audio562043's do not.
    assertTrue(Playlist.isExpandable(context, R.array.Audio562038_track_types, R.array.Audio562038_track_files));
    assertFalse(Playlist.isExpandable(context, R.array.Audio562043_track_types, R.array.Audio562043_track_files));
  }

  @Test
  public void playlistFileRoundTripKeepsTracksAndTime() throws IOException
  {
    Context context = RuntimeEnvironment.getApplication();
    Playlist playlist = list(2);
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(1);
    Playlist.PlaylistFile out = new Playlist.PlaylistFile(playlist);
    out.write(context, "Audio562038_playlist.json");
    // write sets the timestamp, so it is no longer 0.
    assertNotEquals(0L, out.timestamp);

    Playlist.PlaylistFile in = new Playlist.PlaylistFile();
    in.read(context, "Audio562038_playlist.json");
    Playlist loaded = in.toPlaylist(context);
    // read restores the written timestamp, and the rebuilt list keeps its tracks, order, current
    // item, repeat mode and folder.
    assertEquals(out.timestamp, in.timestamp);
    assertTrue(loaded.isSameAs(playlist));
    assertTrue(loaded.hasSameOrder(playlist));
    assertEquals("Song 1", loaded.getCurrentItem().title);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(playlist.folder, loaded.folder);
  }

  @Test
  public void readingAMissingFileThrowsFileNotFound() throws IOException
  {
    try
    {
      new Playlist.PlaylistFile().read(RuntimeEnvironment.getApplication(), "missing.json");
      // Reached only if read did not throw.
      fail();
    }
    catch (FileNotFoundException expected)
    {
    }
  }
}
