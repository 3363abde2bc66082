/*
 * Checks the artwork lookup task and the audio tag task against the local test server, which is
 * started before each test. Each listener appends its callbacks to calls in arrival order, so one
 * assertion covers both the order and the error codes. It also adds each result to results, which
 * live() uses to wait for and return the answer. The error codes checked are -3 for a page that is
 * not a status line, -1 when no server answers, and the HTTP status otherwise. In every case the
 * error comes before an empty result.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The status-page rules of the live lookup against the stub server (stubs/media/live/*.properties),
 * its error codes, cancel, and the tag lookup's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  /**
   * Port 18562 is the server's default port, and the station figures come from its live station
   * files.
   */
  private static final String LIVE = "http://localhost:18562/live/";

  private final List<String> calls = new ArrayList<>();
  private final List<LoadResult> results = new ArrayList<>();

  @Before
  public void server() throws Exception
  {
    AppTestSupport.startServer();
  }

  // Runs the live lookup with a ResultListener and waits for its answer on the main thread.
  private LoadResult live(String uri) throws Exception
  {
    ArtworkLoadTask task = new ArtworkLoadTask(new ArtworkLoadTask.ResultListener()
    {
      @Override
      public void onResult(LoadResult result)
      {
        calls.add("result");
        results.add(result);
      }

      @Override
      public void onError(String uri, int code)
      {
        calls.add("error " + code + " " + uri);
      }
    });
    // The lists persist across calls within one test, so the current size marks where this call's
    // result will land.
    int before = results.size();
    task.execute(uri);
    AppTestSupport.waitUntil(() -> results.size() > before, 10000);
    return results.get(before);
  }

  @Test
  public void onlineStationGivesItsFigures() throws Exception
  {
    LoadResult result = live(LIVE + "radio1");
    assertEquals(List.of("result"), calls);
    // The status line's fields are cur,status,peak,max,unique,bitrate,song, so here cur=3,
    // status=1, peak=12, max=100, unique=2 and bitrate=128.
    assertEquals(1, result.online);
    assertEquals(3, result.currentListeners);
    assertEquals(2, result.uniqueListeners);
    assertEquals(12, result.peakListeners);
    assertEquals(100, result.maxListeners);
    assertEquals(128, result.bitrate);
    assertEquals("Stub Artist - Live & Loud, Part 1", result.getSongTitle());
  }

  @Test
  public void offlineStationIsStillAStatusLine() throws Exception
  {
    // A trailing slash on the station path still yields the status line.
    LoadResult result = live(LIVE + "radio2/");
    assertEquals(List.of("result"), calls);
    assertEquals(0, result.online);
    assertEquals(50, result.maxListeners);
    assertEquals("", result.getSongTitle());
  }

  @Test
  public void htmlPageOfADownOrMissingStationIsNotParsable() throws Exception
  {
    // assertSame requires the lookup to hand back the one shared empty instance, not a fresh empty
    // result.
    assertSame(LoadResult.empty(), live(LIVE + "radio3"));
    assertEquals(List.of("error -3 " + LIVE + "radio3", "result"), calls);
    // Both lists are cleared so the second lookup's calls and result index start from zero.
    calls.clear();
    results.clear();
    assertSame(LoadResult.empty(), live(LIVE + "nosuchstation"));
    assertEquals("error -3 " + LIVE + "nosuchstation", calls.get(0));
  }

  @Test
  public void unreadablePageAndHttpErrorGiveTheirCodes() throws Exception
  {
    // Nothing listens on port 1, so -1 is reported; the /error/ path answers 500, and that status
    // is passed through as the code.
    live("http://localhost:1/live/radio1");
    live("http://localhost:18562/error/radio");
    assertEquals(List.of("error -1 http://localhost:1/live/radio1", "result", "error 500 http://localhost:18562/error/radio", "result"), calls);
  }

  @Test
  public void malformedStatusLinesAreRejected()
  {
    // These are rejected in turn: only six fields, a non-numeric field, a negative status, and a
    // line without the HTML wrapper. The last case shows that tags match in any case, whitespace
    // is trimmed, and the title keeps commas after the sixth field.
    assertNull(LoadResult.parse("<html><body>3,1,12,100,2,128</body></html>"));
    assertNull(LoadResult.parse("<html><body>3,1,twelve,100,2,128,Song</body></html>"));
    assertNull(LoadResult.parse("<html><body>3,-1,12,100,2,128,Song</body></html>"));
    assertNull(LoadResult.parse("3,1,12,100,2,128,Song"));
    assertEquals("a, b", LoadResult.parse("<HTML><BODY> 3,1,12,100,2,128,a, b </BODY></HTML>").getSongTitle());
  }

  @Test
  public void cancelledLookupDeliversNothing() throws Exception
  {
    ArtworkLoadTask task = new ArtworkLoadTask(new ArtworkLoadTask.ResultListener()
    {
      @Override
      public void onResult(LoadResult result)
      {
        calls.add("result");
      }

      @Override
      public void onError(String uri, int code)
      {
        calls.add("error");
      }
    });
    task.execute(LIVE + "radio1");
    // The task is cancelled straight after it starts, so neither callback may fire.
    task.cancel(true);
    AppTestSupport.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);
    // Pending main-thread work is flushed first, so a late callback would still be caught by the
    // assertion.
    AppTestSupport.idle();
    assertEquals(List.of(), calls);
  }

  @Test
  public void tagLookupGivesTagsOrNullWhenUnreadable() throws Exception
  {
    String good = "http://localhost:18562/media/song1.wav";
    String bad = "http://localhost:18562/error/song.wav";
    ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
    ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
    // The failing source makes the lookup deliver null instead of a TrackInfo.
    ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(bad), new IllegalArgumentException("not audio"));
    List<TrackInfo> infos = new ArrayList<>();
    new AudioInfoTask(infos::add).execute(good);
    AppTestSupport.waitUntil(() -> infos.size() == 1, 10000);
    new AudioInfoTask(infos::add).execute(bad);
    AppTestSupport.waitUntil(() -> infos.size() == 2, 10000);
    assertEquals("Stub Artist", infos.get(0).artist);
    // A tag with no metadata reads as an empty string, not null.
    assertEquals("", infos.get(0).album);
    assertEquals("2016", infos.get(0).year);
    assertNull(infos.get(1));

    // A result receiver passed as the listener gets the shared empty LoadResult from the tag
    // lookup.
    new AudioInfoTask(new AudioInfoTaskResultReceiver()
    {
      @Override
      protected void onTrackInfoLoaded(LoadResult result)
      {
        results.add(result);
      }
    }).execute(good);
    AppTestSupport.waitUntil(() -> !results.isEmpty(), 10000);
    assertSame(LoadResult.empty(), results.get(0));
  }
}
