/*
 * Robolectric tests for AudioCacheService, FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater and UrlDownloader, served by a loopback HttpServer built fresh for each test.
 * Service starts are not run by Robolectric, so runStarted() drains them: cache-service intents go
 * to the single kept instance, and every other service is built per intent and its onHandleIntent
 * called. A local receiver records each broadcast, and lastReceived returns the newest one with a
 * given action. The /slow/ handler blocks on two latches so a test can hold a download
 * mid-transfer. setUp clears the static registries and tearDown unregisters the receiver, releases
 * the slow handler and stops the server.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache services, the downloader and the map file, talking through their intents and local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * Every action and extra name in these tests is this prefix plus a suffix, e.g. P +
   * "extra.FROM_URI".
   */
  private static final String P = "com.prilato.TheChainsmokers.CloserftHalsey.";
  /**
   * The body of every /media/ response, 40000 zero bytes; downloaded file lengths are compared
   * against it.
   */
  private static final byte[] AUDIO = new byte[40000];

  private HttpServer server;
  private String base;
  /**
   * Counted down once the slow handler has flushed its first megabyte.
   */
  private final CountDownLatch slowRequested = new CountDownLatch(1);
  /**
   * Awaited by the slow handler before it sends the last two megabytes; tearDown counts it down
   * too, so a handler left waiting ends at once.
   */
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  /**
   * Synchronized because lastReceived scans it under its lock and one test clears it while a
   * download thread is running.
   */
  private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
  /**
   * Set by the tests that start a cache service, so tearDown can destroy it; stays null otherwise.
   */
  private AudioCacheService cache;
  private final BroadcastReceiver recorder = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      received.add(intent);
    }
  };

  @Before
  public void setUp() throws Exception
  {
    // the broadcast manager and the map registry are static and outlive a test
    AppTestSupport.resetStatics();
    // Registering null under each name removes any map a previous test left in the static
    // registry.
    for (String name : new String[] { "audio_cache.dat", "Audio562038_cache.dat", "Audio562043_cache.dat" })
      AudioCacheService.registerCache(name, null);
    // Port 0 makes the server pick a free port; base below reads the port that was chosen.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/media/", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/wav");
      // A known content length, so the client sees exactly AUDIO.length bytes.
      exchange.sendResponseHeaders(200, AUDIO.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(AUDIO); }
    });
    server.createContext("/moved/", exchange -> {
      // A relative Location: the client must resolve /media/moved.wav against the base to follow
      // the 302.
      exchange.getResponseHeaders().add("Location", "/media/moved.wav");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.createContext("/page/", exchange -> {
      byte[] html = "<html><body>not audio</body></html>".getBytes("UTF-8");
      // An HTML answer with status 200, for checking that a refused MIME type is rejected even
      // when the request succeeds.
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, html.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(html); }
    });
    server.createContext("/error/", exchange -> {
      // A 500 with no body (-1), for error reporting.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    // 3 MB: the first MB at once, the rest once the test lets it go (the downloader checks for a stop every 2 MB)
    server.createContext("/slow/", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      // Declares 3 << 20 = 3,145,728 bytes, of which only the first 1 << 20 go out before the
      // release.
      exchange.sendResponseHeaders(200, 3 << 20);
      try (OutputStream out = exchange.getResponseBody())
      {
        byte[] mb = new byte[1 << 20];
        out.write(mb);
        out.flush();
        slowRequested.countDown();
        // Waits at most 20 s, so a test that never releases cannot hang the server thread for
        // good.
        slowRelease.await(20, TimeUnit.SECONDS);
        out.write(mb);
        out.write(mb);
      }
      catch (InterruptedException | IOException ignored)
      {
      }
    });
    server.start();
    // The client reaches the server through this string, so it carries the real port the server
    // was bound to.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    IntentFilter filter = new IntentFilter();
    // Every broadcast action the tests look for is registered, so each one lands in received.
    for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE" })
      filter.addAction(P + "AudioCache.broadcast." + action);
    for (String action : new String[] { "LOADED", "FILE_NOT_FOUND", "ERROR" })
      filter.addAction(P + "AudioCacheLoader.broadcast." + action);
    filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
    filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
    // An IntentFilter only matches an intent whose categories it all lists, so this adds
    // CATEGORY_DEFAULT for broadcasts that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver goes through LocalBroadcastManager, whose deliveries run on the main looper,
    // which is why the helpers keep idling it.
    LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown()
  {
    // LocalBroadcastManager is a static singleton: receivers left registered would hear the next test
    LocalBroadcastManager.getInstance(app()).unregisterReceiver(recorder);
    if (cache != null)
      cache.onDestroy();
    slowRelease.countDown();
    // Stops at once, with no grace period for open exchanges.
    server.stop(0);
  }

  private static Application app()
  {
    return RuntimeEnvironment.getApplication();
  }

  private static void idle()
  {
    // Runs queued main-looper work, which delivers pending local broadcasts and their follow-up
    // starts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The cache service, bound by a screen: it selects the shared cache, whose file the loader looks for. */
  private AudioCacheService startCache() throws Exception
  {
    // Only created: onStartCommand is called by runStarted or the tests themselves.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // Selecting the shared cache queues a load of its file, which runStarted then runs.
    cache.selectCache("audio_cache.dat");
    runStarted();
    return cache;
  }

  /** Runs the services started so far as the system would: IntentServices on their intent, the cache service on the kept instance. */
  private void runStarted() throws Exception
  {
    Intent intent;
    // Loops until the queue is empty, so services started by earlier services in this pass are run
    // too.
    while ((intent = shadowOf(app()).getNextStartedService()) != null)
    {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      // Intents for the cache service go to the kept instance; a fresh instance would not hold the
      // cache state the tests check.
      if (type == AudioCacheService.class)
      {
        cache.onStartCommand(intent, 0, 1);
      }
      else
      {
        // A new IntentService per intent, as the system does, with the intent attached so
        // getIntent works.
        Service service = Robolectric.buildService((Class<? extends Service>)type, intent).create().get();
        // Reflection, because onHandleIntent is protected and declared on each concrete class.
        type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        service.onDestroy();
      }
      // Idling after each service delivers its broadcasts before the next queued start is taken.
      idle();
    }
  }

  private Intent lastReceived(String action)
  {
    synchronized (received)
    {
      // Scans newest first, so the latest broadcast of an action wins; null if none arrived.
      for (int i = received.size() - 1; i >= 0; i--)
        if (received.get(i).getAction().equals(P + action))
          return received.get(i);
    }
    return null;
  }

  private static void waitUntil(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 20 ms, idling the main looper each time so broadcasts from other threads get
    // delivered, and fails after 10 s.
    for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
    {
      idle();
      if (System.currentTimeMillis() > end)
        fail("condition not met in 10 s");
    }
  }

  @Test
  public void downloadThroughTheAppPrefixedIntentsLandsInTheCache() throws Exception
  {
    startCache();
    String uri = base + "/media/song1.wav";
    Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app(), AudioCacheService.class)
      .putExtra(P + "extra.FROM_URI", uri);
    // startId 2, since startCache used 1; the entry is QUEUED before any downloader has run.
    cache.onStartCommand(download, 0, 2);
    assertEquals(CacheItemStatus.QUEUED, cache.getCacheItem(uri).status);
    // Runs the FileDownloader the download started, and then the saver it leads to.
    runStarted();

    assertNotNull(lastReceived("AudioCache.broadcast.DOWNLOADING"));
    assertEquals(uri, lastReceived("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    CacheItem item = cache.getCacheItem(uri);
    assertEquals(CacheItemStatus.DOWNLOADED, item.status);
    assertTrue(cache.isReady(uri));
    // The item's file name resolves through getCachedFilePath to the same path getFilePath returns
    // for the uri.
    assertEquals(cache.getFilePath(uri), cache.getCachedFilePath(item.fileName));
    assertEquals(AUDIO.length, new File(cache.getFilePath(uri)).length());
    // the finished download saved the shared cache
    assertEquals("audio_cache.dat", lastReceived("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
    assertTrue(app().getFileStreamPath("audio_cache.dat").exists());

    // a second download of a cached file starts nothing, nor the download notification
    assertTrue(cache.downloadFile(uri));
    assertNull(shadowOf(app()).getNextStartedService());
    assertTrue(shadowOf(cache).isForegroundStopped());

    // delete removes the copy; restart resets the position
    cache.setFileSize(uri, 1234);
    cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app(), AudioCacheService.class)
      .putExtra(P + "extra.FROM_URI", uri), 0, 3);
    // Taken before the delete, since only this path is left to check once the entry is cleared.
    String path = item.path;
    // The delete runs off the main thread, so this polls for its broadcast.
    waitUntil(() -> lastReceived("AudioCache.broadcast.DELETED") != null);
    assertFalse(new File(path).exists());
    assertFalse(cache.isReady(uri));
    cache.setFileSize(uri, 0);
    assertEquals(0, cache.getCacheItem(uri).size);
  }

  @Test
  public void serverErrorIsReportedAndLeavesNoFile() throws Exception
  {
    startCache();
    String uri = base + "/error/song1.wav";
    assertTrue(cache.downloadFile(uri));
    // Captured before the downloader runs, so the missing file can be checked at the path that
    // would have been written.
    String path = cache.getFilePath(uri);
    runStarted();

    assertEquals(CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
    Intent error = lastReceived("AudioCache.broadcast.ERROR");
    assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
    // The error message carries the HTTP status code, here 500.
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
    assertFalse(new File(path).exists());
  }

  @Test
  public void aDownloadIntoAFolderIsNamedAfterItsSource() throws Exception
  {
    File dir = new File(app().getCacheDir(), "into");
    assertTrue(dir.mkdirs());
    // TO_PATH names a directory, so the file takes the last segment of the source, song2.wav.
    Intent request = new Intent(app(), FileDownloader.class)
      .putExtra(P + "extra.FROM_URI", base + "/media/song2.wav")
      .putExtra(P + "extra.TO_PATH", dir.getPath());
    // Runs the downloader synchronously on the test thread, without the cache service.
    Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
    assertEquals(AUDIO.length, new File(dir, "song2.wav").length());
  }

  @Test
  public void cancelStopsTheRunningDownloadWithoutQueueingTheRequest() throws Exception
  {
    startCache();
    String uri = base + "/slow/big.mp3";
    cache.downloadFile(uri);
    // The downloader intent queued by downloadFile, taken so the test can run it itself.
    Intent request = shadowOf(app()).getNextStartedService();
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    // The download blocks on the slow server, so it runs on its own thread while the test cancels.
    Thread worker = new Thread(() -> downloader.onHandleIntent(request));
    worker.start();
    // Waits until the first megabyte has gone out, so the transfer is under way.
    assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
    idle();
    assertEquals(CacheItemStatus.DOWNLOADING, cache.getCacheItem(uri).status);

    // Cleared so the error check below only sees broadcasts from after the cancel.
    received.clear();
    cache.cancelDownload(uri);
    Intent cancel = shadowOf(app()).getNextStartedService();
    // The cancel goes to the same downloader's onStartCommand while it is busy, as a start for a
    // running service would.
    downloader.onStartCommand(cancel, 0, 2);
    // Releasing the slow handler lets the downloader reach its next stop check and quit.
    slowRelease.countDown();
    // Waits up to 10 s for the worker to finish the cancelled download.
    worker.join(10000);
    Thread.sleep(200); // a queued CANCEL would now run on the downloader's own thread and report an error
    idle();

    assertEquals(CacheItemStatus.CANCELLED, cache.getCacheItem(uri).status);
    assertFalse(new File(cache.getFilePath(uri)).exists());
    assertNull(lastReceived("AudioCache.broadcast.ERROR"));
  }

  @Test
  public void saverLoaderAndUpdaterRoundTrip() throws Exception
  {
    startCache(); // no file yet: the loader answers FILE_NOT_FOUND
    assertNotNull(lastReceived("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    // The entry's path is set on the map directly; its file name, a.mp3, is read back after the
    // reload.
    AudioCacheService.findCache("audio_cache.dat").setPath("http://x/a.mp3", new File(cache.getCacheDirectory(), "a.mp3").getPath());
    cache.setDownloadedFlag("http://x/a.mp3", true);
    cache.setFileSizeAndStatus("http://x/a.mp3", 77, CacheItemStatus.DOWNLOADED);
    // Left DOWNLOADING when saved, to show how an unfinished download is restored.
    cache.setStatus("http://x/b.mp3", CacheItemStatus.DOWNLOADING);

    Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class);
    // startId 2 again; the save request starts AudioCacheSaver, which runStarted then runs.
    cache.onStartCommand(save, 0, 2);
    runStarted();
    assertNotNull(lastReceived("AudioCache.broadcast.SAVED"));

    // a download finished for a cache that is not current: the updater records it in that cache's file
    Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app(), AudioCacheUpdater.class)
      .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Audio562043_cache.dat")
      .putExtra(P + "extra.KEY", "http://x/c.mp3")
      .putExtra(P + "extra.PATH", "/somewhere/c.mp3")
      .putExtra(P + "extra.AUTOPLAY", true);
    // Targets Audio562043_cache.dat while the shared cache is selected, so the updater writes that
    // file itself.
    app().startService(update);
    runStarted();
    Intent updated = lastReceived("AudioCacheUpdater.broadcast.SAVED");
    assertEquals("http://x/c.mp3", updated.getStringExtra(P + "extra.KEY"));
    assertEquals("/somewhere/c.mp3", updated.getStringExtra(P + "extra.PATH"));
    // The updater echoes the key, path and autoplay flag in its SAVED broadcast.
    assertTrue(updated.getBooleanExtra(P + "extra.AUTOPLAY", false));

    // both files read back in a fresh process
    cache.onDestroy();
    cache = null;
    // Removes both maps from the registry so only the files can supply them.
    for (String name : new String[] { "audio_cache.dat", "Audio562043_cache.dat" })
      AudioCacheService.registerCache(name, null);
    for (String name : new String[] { "audio_cache.dat", "Audio562043_cache.dat" })
      app().startService(new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", name));
    runStarted();
    AudioCacheMap shared = AudioCacheService.findCache("audio_cache.dat");
    CacheItem a = shared.getItem("http://x/a.mp3");
    assertTrue(a.downloaded);
    assertEquals("a.mp3", a.fileName);
    assertEquals(77, a.size);
    assertEquals(CacheItemStatus.DOWNLOADED, a.status);
    // a download cut off by the end of the process is queued again
    assertEquals(CacheItemStatus.QUEUED, shared.getStatus("http://x/b.mp3"));
    AudioCacheMap other = AudioCacheService.findCache("Audio562043_cache.dat");
    // The updater's entry in the other file is ready, with the path it was given.
    assertTrue(other.isReady("http://x/c.mp3"));
    assertEquals("/somewhere/c.mp3", other.getFilePath("http://x/c.mp3"));
  }

  @Test
  public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedLater() throws Exception
  {
    startCache();
    cache.setStatus("http://x/a.mp3", CacheItemStatus.PAUSED);
    // Asks for a save, which queues AudioCacheSaver with a snapshot to write.
    cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class), 0, 2);
    Intent save = shadowOf(app()).getNextStartedService();
    Thread.sleep(5);
    // Runs the saver directly, not through runStarted, so its SAVED broadcast stays undelivered
    // until the idle below.
    Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
    // the file is written; its SAVED broadcast has not arrived yet
    cache.setStatus("http://x/b.mp3", CacheItemStatus.PAUSED);
    idle();
    assertNotNull(lastReceived("AudioCache.broadcast.SAVED"));

    cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class)
      .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
    assertNotNull(shadowOf(app()).getNextStartedService());
  }

  @Test
  public void screenCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception
  {
    // the screen's old cache file, with a downloaded track
    AudioCacheMap old = new AudioCacheMap(16, null);
    old.setPath("http://x/old.mp3", "/music/old.mp3");
    old.setDownloadedFlag("http://x/old.mp3", true);
    old.setStatus("http://x/old.mp3", CacheItemStatus.DOWNLOADED);
    // Writes the old screen cache file directly through the saver's static method.
    AudioCacheSaver.save(app(), "Audio562038_cache.dat", old);

    // Created without a selected cache, so the next change goes in before any selection.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // an entry made before any cache is selected survives the selection
    cache.setStatus("http://x/early.mp3", CacheItemStatus.PAUSED);
    cache.selectCache("audio_cache.dat");
    // Queues a load of the old file; once runStarted has run it, its entries are merged into the
    // shared cache.
    cache.mergeAndDelete("Audio562038_cache.dat");
    runStarted();

    assertEquals(CacheItemStatus.PAUSED, cache.getCacheItem("http://x/early.mp3").status);
    assertTrue(cache.isReady("http://x/old.mp3"));
    assertEquals("/music/old.mp3", cache.getFilePath("http://x/old.mp3"));
    assertTrue(AudioCacheService.findCache("audio_cache.dat").isReady("http://x/old.mp3"));
    // The merged cache's map is removed from the registry.
    assertNull(AudioCacheService.findCache("Audio562038_cache.dat"));
    // Its file is deleted in the background, so this polls.
    waitUntil(() -> !app().getFileStreamPath("Audio562038_cache.dat").exists());

    // merged once: the name is not looked for again
    cache.mergeAndDelete("Audio562038_cache.dat");
    // A second merge of the same name starts no loader.
    assertNull(shadowOf(app()).getNextStartedService());
  }

  @Test
  public void urlDownloaderRefusesBadMimeTypesAndErrorsAndFollowsRedirects() throws Exception
  {
    File to = new File(app().getCacheDir(), "out.wav");
    List<String> html = Arrays.asList("text/html");
    for (String path : new String[] { "/page/x", "/error/x" })
    {
      try
      {
        // /page/ is refused for its text/html type and /error/ for its 500; each must throw
        // IOException and leave no file behind.
        UrlDownloader.download(base + path, to, "audio/*", html, null);
        fail(path + " was accepted");
      }
      catch (IOException expected)
      {
        assertFalse(to.exists());
      }
    }
    // The 302 is followed to /media/moved.wav, and the full body is saved.
    UrlDownloader.download(base + "/moved/x", to, "audio/*", html, null);
    assertEquals(AUDIO.length, to.length());
  }

  @Test
  public void urlDownloaderStopsWhenTheListenerAsksAndDeletesThePartialFile() throws Exception
  {
    File to = new File(app().getCacheDir(), "big.mp3");
    // seen[0] keeps the total from setTotalBytes, seen[1] the last progress count.
    final long[] seen = new long[2];
    // Released before the download starts, so the slow handler sends all 3 MB without waiting.
    slowRelease.countDown();
    UrlDownloader.download(base + "/slow/big.mp3", to, null, null, new UrlDownloader.ProgressListener()
    {
      @Override
      public int getProgressInterval()
      {
        // Progress is reported about every 64 KB.
        return 64 * 1024;
      }

      @Override
      public void setTotalBytes(long totalBytes)
      {
        seen[0] = totalBytes;
      }

      @Override
      public boolean onProgress(long progressBytes)
      {
        seen[1] = progressBytes;
        // Returning true asks the download to stop.
        return true;
      }
    });
    assertEquals(3 << 20, seen[0]);
    // Stopped at the first report, after at least one 64 KB interval and before the full 3 MB.
    assertTrue(seen[1] >= 64 * 1024 && seen[1] < (3 << 20));
    // The stopped download's partial file is deleted.
    assertFalse(to.exists());
  }
}
