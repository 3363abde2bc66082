/*
 * Drives the Audio562038 screen under Robolectric and polls AudioService until the expected state
 * appears. The UI tests call start() to launch the screen and wait for the eight expanded rows,
 * then click views or menu items and poll the playlist index and play state through
 * AppTestSupport.waitUntil. The stub server is made unreachable by routing HTTP through a dead
 * local proxy set in system properties, and the @After hook clears these properties again. Shuffle
 * and repeat modes and the saved playlist file carry over from one start to the next within a
 * test. The last two tests build Audio562038_PlaylistManager directly and read its outcome through
 * readStatus or its local ERROR broadcasts.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio562038's jobs from its launcher start against the stub server, and its manager's rules. Rows once the list is
 * expanded: 0 asset, 1 remote, 2 slow remote, 3 live radio1, 4 live radio3 (down), 5 remote answering 500, 6-7 the
 * two songs of lists/playlist2.m3u.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562038Test
{
  /**
   * Prefix of the manager's extra keys; appending STATUS, FILENAME, MAX_AGE_MILLISECS or the
   * *_RES_ID names gives the full key the manager reads or broadcasts.
   */
  private static final String PM = "com.prilato.TheChainsmokers.CloserftHalsey.PlaylistManager.extra.";
  /**
   * One day in milliseconds (24 × 60 × 60 × 1000), used as the LOAD maximum age in the staleness
   * test.
   */
  private static final long DAY = 86400000L;

  private ActivityController<Audio562038> controller;
  private Audio562038 activity;

  /**
   * Runs after every test, including tests that never set the proxy, so a server-down test that
   * fails midway cannot cut later tests off from the stub server.
   */
  @After
  public void serverUp()
  {
    serverDown(false);
  }

  /** Launches the screen and waits until the manager has expanded (or loaded) its list. */
  private void start() throws Exception
  {
    controller = AppTestSupport.launch(Audio562038.class);
    activity = controller.get();
    // Eight is the full expanded count (rows 0-7). The 30 s limit has to cover a fresh EXPAND
    // against the server as well as a LOAD from the saved file.
    AppTestSupport.waitUntil(() -> rows() == 8, 30000);
  }

  private int rows()
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Returns 0 while no adapter is attached, so the wait in start() can poll before the list has
    // been set up.
    return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
  }

  private static AudioService player()
  {
    return AppTestSupport.service(AudioService.class);
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
  }

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private MenuItem refreshItem()
  {
    // Looked up on every call so that assertions see the item's current action view, which changes
    // while a refresh runs.
    return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  /** "Server down": every HTTP request goes through a proxy port where nothing listens. */
  private static void serverDown(boolean down)
  {
    if (down)
    {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", "1");
      // empty, or the JDK adds localhost to the hosts that bypass the proxy
      System.setProperty("http.nonProxyHosts", "");
    }
    else
    {
      // Clearing all three properties restores direct connections, so requests reach the stub
      // server again.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("http.nonProxyHosts");
    }
  }

  @Test
  public void opensWithItsTitleRowsAndControls() throws Exception
  {
    start();
    assertEquals(activity.getString(R.string.Audio562038_activity_title), activity.getTitle().toString());
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Measuring and laying out a 480×1600 area makes the RecyclerView bind child views. Without
    // this, getChildAt and findViewHolderForAdapterPosition have no rows to return.
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    assertEquals("Bundled Tone", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    // Child 6 is the first song of playlist2.m3u, whose title exists only after expansion.
    assertEquals("Other Artist - Third Song Again", ((TextView)list.getChildAt(6).findViewById(R.id.row_title)).getText().toString());
    // Every transport control and both mode indicators must be shown once the list is ready.
    for (int id : new int[] { R.id.prev, R.id.next, R.id.stop, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat })
    {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    // a fresh launch plays the first track, so pause shows in place of play
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("Bundled Tone", text(R.id.track_title));
  }

  @Test
  public void aTappedRowPlaysAndPauseResumeAndStopWork() throws Exception
  {
    start();
    // a fresh launch plays the first track
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    // This works only because of the layout just above. Row 1 is the remote file, so the player
    // must switch to index 1.
    list.findViewHolderForAdapterPosition(1).itemView.performClick();
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    assertEquals("First Song", text(R.id.track_title));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    // Pause must leave the player paused and swap the visible button back to play. Play must then
    // resume the same index 1, and stop must bring the play button back.
    click(R.id.pause);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void previousAndNextStepThroughTheList() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    click(R.id.prev);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
  }

  @Test
  public void theListAdvancesAtATracksEndByTheRepeatMode() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
    // every track lasts 10 s; with repeat off the next one follows
    AppTestSupport.advance(10500);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    // One click moves repeat from off to ONE_TRACK. After another track length the index therefore
    // stays at 1 instead of moving to 2.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    AppTestSupport.advance(10500);
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    assertEquals(1, player().getPlaylist().getCurrentIndex());
  }

  @Test
  public void theSeekBarMovesPlaybackAndTheTimeFollows() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would. The value 4000 is in
    // milliseconds, as the expected "0:04" against the track's "0:10" shows.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    AppTestSupport.waitUntil(() -> player().getPosition() >= 4000, 5000);
    assertEquals("0:04", text(R.id.time_current));
    assertEquals("0:10", text(R.id.time_total));
  }

  @Test
  public void shuffleAndRepeatToastTheirStateAndPersistAcrossStarts() throws Exception
  {
    start();
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    // Selecting the menu entry moves repeat to ALL_TRACKS, a state that the indicator click alone
    // did not reach here.
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    // Tearing the activity down fully before start() makes the second launch read the modes from
    // storage rather than from the live instance.
    controller.pause().stop().destroy();
    start();
    // the next start goes on from the stored modes
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theExpandedListIsSavedAndLoadedOnTheNextStart() throws Exception
  {
    start();
    // The screen writes the expanded list to this file in its private files directory once
    // expansion finishes.
    File saved = new File(activity.getFilesDir(), "Audio562038_playlist.json");
    AppTestSupport.waitUntil(saved::exists, 5000);
    // The first instance is destroyed so that the next start builds its list again, with the
    // server unreachable.
    controller.pause().stop().destroy();
    AppTestSupport.runServices();
    // with the server out of reach only LOAD can bring the list back
    serverDown(true);
    start();
    assertEquals(8, rows());
    // Row 7's description belongs to a song that only expansion from playlist2.m3u produces, so
    // the list must have come from the saved file.
    assertEquals("More songs from a list", player().getPlaylist().getItem(7).description);
  }

  @Test
  public void refreshFetchesTheListAgainWithTheSpinnerWhileItRuns() throws Exception
  {
    start();
    AppTestSupport.idle();
    assertNotNull(refreshItem());
    // Before a refresh the item has no action view. Selecting it installs one at once (the
    // spinner), and the wait below expects it to be removed when the fetch ends.
    assertNull(MenuItemCompat.getActionView(refreshItem()));
    activity.onOptionsItemSelected(refreshItem());
    assertNotNull(MenuItemCompat.getActionView(refreshItem()));
    AppTestSupport.waitUntil(() -> MenuItemCompat.getActionView(refreshItem()) == null, 15000);
    assertEquals(8, rows());
  }

  @Test
  public void serverDownReportsTheErrorAndStopsTheSpinner() throws Exception
  {
    // Set before launch so that the very first expansion already meets the dead proxy.
    serverDown(true);
    controller = AppTestSupport.launch(Audio562038.class);
    activity = controller.get();
    List<String> errors = new ArrayList<>();
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Records the STATUS extra of each ERROR broadcast, in arrival order.
        errors.add(intent.getStringExtra(PM + "STATUS"));
      }
    }, errorFilter());
    AppTestSupport.waitUntil(() -> !errors.isEmpty(), 15000);
    AppTestSupport.idle();
    // The first error must be ERROR_EXPANDING, the spinner must be gone, and no rows may exist.
    assertEquals("ERROR_EXPANDING", errors.get(0));
    assertNull(MenuItemCompat.getActionView(refreshItem()));
    assertEquals(0, rows());
  }

  @Test
  public void shareSendsWhatIsPlayingAndGoToCurrentTrackToasts() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    // Robolectric records the share intent instead of starting a chooser, and this call returns
    // it.
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(activity.getString(R.string.listening_to, player().getNowPlayingText()), sent.getStringExtra(Intent.EXTRA_TEXT));
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
    // While playing, this menu entry is expected to show the no_current_track toast.
    assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rotationKeepsTheStatusTextAndTheListPosition() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    String status = text(R.id.track_title);
    RecyclerView list = activity.findViewById(R.id.recycler);
    ((LinearLayoutManager)list.getLayoutManager()).scrollToPositionWithOffset(4, 0);
    list.measure(0, 0);
    list.layout(0, 0, 480, 200);
    // recreate() destroys and rebuilds the activity as a configuration change does, so the
    // activity and its views must be fetched again from the controller.
    controller.recreate();
    activity = controller.get();
    AppTestSupport.waitUntil(() -> rows() == 8 && status.equals(text(R.id.track_title)), 10000);
    list = activity.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 200);
    LinearLayoutManager layout = (LinearLayoutManager)list.getLayoutManager();
    assertTrue(layout.findFirstVisibleItemPosition() > 0);
    assertTrue(layout.findFirstVisibleItemPosition() <= 4 && layout.findLastVisibleItemPosition() >= 4);
  }

  /** Rule: LOAD gives FRESH within the maximum age, STALE past it and NOT_FOUND without a file. */
  @Test
  public void theSavedListsAgeDecidesFreshStaleOrNotFound() throws Exception
  {
    Context context = AppTestSupport.app();
    // The service is built directly rather than started, so each onHandleIntent call below runs
    // synchronously on the test thread.
    Audio562038_PlaylistManager manager = Robolectric.buildService(Audio562038_PlaylistManager.class).create().get();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.name = "Audio562038/playlist_0";
    Audio562038_PlaylistManager.setCurrentPlaylist(builder.addTracks(
      new String[] { "tone.wav" }, new String[] { "Tone" }, new String[] { "A tone" }, new String[] { "asset" }).build());
    // SAVE writes the current playlist to list.json in the files directory, where it is read back
    // below.
    manager.onHandleIntent(new Intent(Audio562038_PlaylistManager.getPrefix() + "action.SAVE").putExtra(PM + "FILENAME", "list.json"));
    assertEquals(PlaylistStatus.FRESH, load(manager, DAY));

    File file = new File(context.getFilesDir(), "list.json");
    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    // One day plus one minute ago, so the saved list is 60 s older than the DAY maximum age.
    long old = System.currentTimeMillis() - DAY - 60000L;
    // Rewrites only the first "timestamp" field, allowing spaces around the colon, and leaves the
    // rest of the JSON as saved.
    Files.write(file.toPath(), json.replaceFirst("\"timestamp\"\\s*:\\s*\\d+", "\"timestamp\":" + old).getBytes(StandardCharsets.UTF_8));
    assertEquals(PlaylistStatus.STALE, load(manager, DAY));
    // a max age of 0 turns the check off
    assertEquals(PlaylistStatus.FRESH, load(manager, 0L));

    // Asserting that the delete succeeded ensures the NOT_FOUND check really runs without a file.
    assertTrue(file.delete());
    assertEquals(PlaylistStatus.NOT_FOUND, load(manager, DAY));
  }

  /** The manager's ERROR broadcast, which carries the default category. */
  private static IntentFilter errorFilter()
  {
    IntentFilter filter = new IntentFilter(Audio562038_PlaylistManager.getPrefix() + "broadcast.ERROR");
    // An intent's categories must all appear in the filter for it to match. Without this line the
    // broadcast, which carries the default category, would be rejected.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  private static PlaylistStatus load(Audio562038_PlaylistManager manager, long maxAge)
  {
    // LOAD runs synchronously, then readStatus returns the status the manager stored for the app
    // context.
    manager.onHandleIntent(new Intent(Audio562038_PlaylistManager.getPrefix() + "action.LOAD")
      .putExtra(PM + "FILENAME", "list.json").putExtra(PM + "MAX_AGE_MILLISECS", maxAge));
    return Audio562038_PlaylistManager.readStatus(AppTestSupport.app());
  }

  /** Rule: after CANCEL an EXPAND ends as CANCELLED_EXPANDING with one ERROR broadcast. */
  @Test
  public void cancelStopsTheNextExpandWithOneError() throws Exception
  {
    Context context = AppTestSupport.app();
    List<String> errors = new ArrayList<>();
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        errors.add(intent.getStringExtra(PM + "STATUS"));
      }
    }, errorFilter());
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.name = "Audio562038/playlist_0";
    // An empty playlist under the same name gives EXPAND a current list to work on.
    Audio562038_PlaylistManager.setCurrentPlaylist(builder.build());
    Audio562038_PlaylistManager manager = Robolectric.buildService(Audio562038_PlaylistManager.class).create().get();
    // CANCEL is sent through onStartCommand, the path a startService call takes, while EXPAND is
    // handled directly. The expansion that follows must see the cancel and stop.
    manager.onStartCommand(new Intent(Audio562038_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
    manager.onHandleIntent(new Intent(Audio562038_PlaylistManager.getPrefix() + "action.EXPAND")
      .putExtra(PM + "FILES_RES_ID", R.array.Audio562038_track_files)
      .putExtra(PM + "TITLES_RES_ID", R.array.Audio562038_track_titles)
      .putExtra(PM + "DESCRIPTIONS_RES_ID", R.array.Audio562038_track_descriptions)
      .putExtra(PM + "TRACK_TYPES_RES_ID", R.array.Audio562038_track_types));
    // LocalBroadcastManager delivers through the main looper, so the ERROR broadcast reaches the
    // receiver only after idling.
    AppTestSupport.idle();
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio562038_PlaylistManager.readStatus(AppTestSupport.app()));
    assertEquals(1, errors.size());
    assertEquals("CANCELLED_EXPANDING", errors.get(0));
    // The expanding flag must be cleared after the cancelled run, not left set.
    assertFalse(Audio562038_PlaylistManager.isExpanding(AppTestSupport.app()));
  }
}
