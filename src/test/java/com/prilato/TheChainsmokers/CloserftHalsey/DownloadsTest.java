/*
 * Runs the Audio562038 screen end to end against the stub server and drives downloads through each
 * row's context menu, built the same way a long press builds it. start() launches the screen and
 * waits until its list shows eight rows and the shared cache has been registered. row(),
 * rowStatus() and groups() then read a row's view and menu, and choose() selects an entry by group
 * id and runs any pending services. Downloads and playback finish after the call that starts them,
 * so most checks poll with AppTestSupport.waitUntil under a time limit. The shadow player records
 * each data source it opens, which shows whether a track played from its cached file.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.prilato.TheChainsmokers.CloserftHalsey.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The download jobs of Audio562038 from its launcher start against the stub server, through the rows' context menus.
 * Rows once the list is expanded: 0 asset, 1 song1, 2 song2 served slowly, 3 live radio1, 4 live radio3, 5 a remote
 * file the server answers with 500, 6 song3 and 7 song1 again (lists/playlist2.m3u).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest
{
  private static final String SONG1 = "http://localhost:18562/media/song1.wav";
  private static final String SLOW = "http://localhost:18562/media/song2.wav?slow=1";
  private static final String OLD = "http://localhost:18562/media/old.wav";
  /**
   * File name of the shared cache, as opposed to the per-screen Audio562038_cache.dat used in the
   * last test.
   */
  private static final String SHARED = "audio_cache.dat";

  private ActivityController<Audio562038> controller;
  private Audio562038 activity;
  /** What the player was asked to play, in order. */
  private final List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());

  /** Launches the screen and waits for its expanded list and its cache. */
  private void start() throws Exception
  {
    controller = AppTestSupport.launch(Audio562038.class);
    activity = controller.get();
    // Installed after launch, so only sources opened from here on are recorded; each one reports a
    // length of 10 s.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(10000, 0);
    });
    // Allows up to 30 s, because the rows reach eight only once the list has been expanded.
    AppTestSupport.waitUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 8
      && AudioCacheService.findCache(SHARED) != null, 30000);
  }

  private static AudioCacheService cache()
  {
    return AppTestSupport.service(AudioCacheService.class);
  }

  private static AudioService player()
  {
    return AppTestSupport.service(AudioService.class);
  }

  private View row(int position)
  {
    // An exact 480 by 4000 layout makes the recycler bind view holders for the rows; without a
    // layout pass, findViewHolderForAdapterPosition would find nothing.
    activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    activity.recyclerView.layout(0, 0, 480, 4000);
    return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowStatus(int position)
  {
    TextView status = row(position).findViewById(R.id.row_status);
    // null stands for a hidden status, which tests assert after a cancel or a delete.
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
  }

  /** The row's context menu, as a long press builds it. */
  private ContextMenuBuilder menu(int position)
  {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    row(position).createContextMenu(menu);
    return menu;
  }

  private List<Integer> groups(int position)
  {
    // Group ids of the row's menu entries in menu order; used in failure messages and to check
    // which entries a row offers.
    List<Integer> groups = new ArrayList<>();
    ContextMenuBuilder menu = menu(position);
    for (int i = 0; i < menu.size(); i++)
      groups.add(menu.getItem(i).getGroupId());
    return groups;
  }

  /** Picks the row's context entry of that group (11-19). */
  private void choose(int position, int group) throws Exception
  {
    ContextMenuBuilder menu = menu(position);
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group)
      {
        // Delivered as if the user had tapped the entry; runServices then runs the services the
        // choice started, so the job is under way when this returns.
        activity.onContextItemSelected(item);
        AppTestSupport.runServices();
        return;
      }
    }
    // Listing the groups that are offered makes a missing entry easy to diagnose.
    throw new AssertionError("no entry " + group + " on row " + position + ": " + groups(position));
  }

  /** Downloads a row's file through its Download entry. */
  private void download(int position, String uri) throws Exception
  {
    choose(position, 12);
    // Done once the cache marks the item downloaded, waiting at most 15 s.
    AppTestSupport.waitUntil(() -> cache().getCacheItem(uri).downloaded, 15000);
  }

  @Test
  public void aDownloadedTrackShowsInItsRowAndPlaysFromTheCache() throws Exception
  {
    start();
    download(1, SONG1);
    File file = new File(cache().getFilePath(SONG1));
    assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
    // The exact byte count the server sends for song1.
    assertEquals(32044, file.length());
    assertEquals(activity.getString(R.string.row_status_downloaded), rowStatus(1));
    // After entry 14 the test expects row 1 to become the playing track.
    choose(1, 14);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    // The last source opened is the cached file, not SONG1's URL.
    assertEquals(DataSource.toDataSource(file.getPath()), played.get(played.size() - 1));
    assertEquals(CacheItemStatus.PLAYING, cache().getCacheItem(SONG1).status);
  }

  @Test
  public void downloadAndPlayStartsPlaybackWhenTheDownloadLands() throws Exception
  {
    start();
    // Entry 11 starts the download, and playback of row 1 is expected once the file has landed,
    // within 15 s.
    choose(1, 11);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 15000);
    assertTrue(cache().getCacheItem(SONG1).downloaded);
    assertEquals(DataSource.toDataSource(cache().getFilePath(SONG1)), played.get(played.size() - 1));
  }

  @Test
  public void cancellingARunningDownloadRemovesTheFile() throws Exception
  {
    start();
    // Row 2 is served slowly, which leaves time to cancel while bytes are still arriving.
    choose(2, 12);
    String path = cache().getFilePath(SLOW);
    // the row shows the transfer while bytes arrive
    AppTestSupport.waitUntil(() -> new File(path).length() > 0 && activity.getString(R.string.row_status_downloading).equals(rowStatus(2)), 10000);
    // Cancels while the transfer is running.
    choose(2, 13);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SLOW).status == CacheItemStatus.CANCELLED && rowStatus(2) == null, 5000);
    // Once the download is cancelled, the row offers entry 12 again.
    assertTrue(groups(2).contains(12));
    // The partial file can outlive the status change, so its removal is awaited on its own.
    AppTestSupport.waitUntil(() -> !new File(path).exists(), 15000);
    assertFalse(cache().getCacheItem(SLOW).downloaded);
  }

  @Test
  public void restartRewindsADownloadedTrackAndDeleteRemovesIt() throws Exception
  {
    start();
    download(1, SONG1);
    String path = cache().getFilePath(SONG1);
    choose(1, 14);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    // 4 s in, with that position kept as the item's resume point
    player().seekTo(4000);
    cache().setFileSize(SONG1, 4000);
    // Waits for the seek to take effect before choosing the restart entry.
    AppTestSupport.waitUntil(() -> player().getPosition() >= 4000, 5000);
    choose(1, 18);
    // Entry 18 rewinds playback below the 4 s mark and sets the kept size back to 0.
    AppTestSupport.waitUntil(() -> player().getPosition() < 4000, 5000);
    assertEquals(0, cache().getCacheItem(SONG1).size);

    // Entry 19 clears the downloaded flag, removes the file, hides the row status and brings back
    // entry 12.
    choose(1, 19);
    AppTestSupport.waitUntil(() -> !cache().getCacheItem(SONG1).downloaded, 5000);
    assertFalse(new File(path).exists());
    assertNull(rowStatus(1));
    assertTrue(groups(1).contains(12));
  }

  @Test
  public void liveStreamsAndBundledAssetsOfferNoDownloadEntries() throws Exception
  {
    start();
    // Per the class comment these are the asset and the two live rows; none may offer an entry
    // from 11 to 19, while the downloadable row 1 still offers 12.
    for (int position : new int[] { 0, 3, 4 })
    {
      for (int group : groups(position))
        assertTrue("row " + position + " offers " + group, group < 11 || group > 19);
    }
    assertTrue(groups(1).contains(12));
  }

  @Test
  public void aServerErrorIsReportedAndLeavesNoFile() throws Exception
  {
    start();
    List<Intent> errors = Collections.synchronizedList(new ArrayList<Intent>());
    IntentFilter filter = new IntentFilter("com.prilato.TheChainsmokers.CloserftHalsey.AudioCache.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        errors.add(intent);
      }
    }, filter);
    String uri = "http://localhost:18562/error/song.wav";
    choose(5, 12);
    // The path is read before the failure, so the test can check afterwards that nothing was left
    // there.
    String path = cache().getFilePath(uri);
    AppTestSupport.waitUntil(() -> !errors.isEmpty(), 10000);
    assertEquals(uri, errors.get(0).getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.FILE"));
    // The message must contain the server's 500 status.
    assertTrue(errors.get(0).getStringExtra("com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE").contains("500"));
    assertEquals(activity.getString(R.string.row_status_error), rowStatus(5));
    assertFalse(new File(path).exists());
  }

  @Test
  public void theCacheIsLoadedBackOnTheNextStartWithTheScreensOldCacheMergedIn() throws Exception
  {
    // an older version's per-screen cache file, holding a download
    AudioCacheMap old = new AudioCacheMap(16, null);
    old.setPath(OLD, "/music/old.wav");
    old.setDownloadedFlag(OLD, true);
    old.setStatus(OLD, CacheItemStatus.DOWNLOADED);
    // Saved under the per-screen file name, not SHARED.
    AudioCacheSaver.save(AppTestSupport.app(), "Audio562038_cache.dat", old);

    start();
    // The old entry becomes ready in the shared cache, and the per-screen file is gone once it has
    // been merged.
    AppTestSupport.waitUntil(() -> cache().isReady(OLD) && !activity.getFileStreamPath("Audio562038_cache.dat").exists(), 10000);
    download(1, SONG1);
    // Waits until the shared cache file exists, so the download is saved before the screen is torn
    // down.
    AppTestSupport.waitUntil(() -> activity.getFileStreamPath(SHARED).exists(), 5000);
    // Tears the screen down fully, so the second start() launches a new instance.
    controller.pause().stop().destroy();

    start();
    // Both the new download and the merged old entry survive the restart with their paths.
    AppTestSupport.waitUntil(() -> cache().isReady(SONG1) && cache().isReady(OLD), 10000);
    assertEquals("/music/old.wav", cache().getFilePath(OLD));
    assertEquals(activity.getString(R.string.row_status_downloaded), rowStatus(1));
  }
}
