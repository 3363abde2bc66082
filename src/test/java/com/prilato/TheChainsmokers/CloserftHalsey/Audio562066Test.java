/*
 * Robolectric tests that drive the Audio562066 screen from a launcher start against the local stub
 * server, covering playback controls, seeking, shuffle and repeat, the saved list, and the jobs on
 * each row's context menu. Before each test, open() launches the screen and waits for the
 * seven-row expanded list. The helpers then lay out the RecyclerView to reach a row, build and
 * dispatch a real context menu by label, or click a control and run the started services.
 * Assertions read the screen's own fields (playlist, audioService, audioCacheService and the
 * trackInfo fields) directly, next to what its views and dialogs show.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio562066's jobs, each from its launcher start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Audio562066Test
{
  /**
   * Row URIs on the stub server: row 1 is SONG2 and the next track after it is SLOW. The cancel
   * test downloads SLOW so that the transfer is still running when the cancel arrives.
   */
  private static final String SONG2 = "http://localhost:18562/media/song2.wav";
  private static final String SLOW = "http://localhost:18562/media/song1.wav?slow=1";
  private static final String RADIO1 = "http://localhost:18562/live/radio1";
  private static final String RADIO3 = "http://localhost:18562/live/radio3";

  /**
   * A fresh screen for each test; some tests replace it with a newly opened one to check what a
   * later start loads.
   */
  private Audio562066 screen;

  @Before
  public void start() throws Exception
  {
    // Runs before every test, so each test begins with the full seven-row list already bound.
    screen = open();
  }

  /** Launches the screen and waits until its expandable list has arrived from the manager. */
  private static Audio562066 open() throws Exception
  {
    // Seven items means the expandable entry has been replaced by the server's songs (rows 5 and 6
    // in opensWithItsExpandedList), so the wait gives the manager up to 60000 ms to finish.
    ActivityController<Audio562066> controller = AppTestSupport.launch(Audio562066.class);
    Audio562066 opened = controller.get();
    AppTestSupport.waitUntil(() -> opened.playlist != null && opened.recyclerView.getAdapter() != null
      && opened.recyclerView.getAdapter().getItemCount() == 7, 60000);
    return opened;
  }

  /**
   * RecyclerView only binds rows during layout, so the list is measured and laid out at a fixed
   * 480 by 4000 px first. An unbound position gives a null holder, and the itemView access would
   * then throw.
   */
  private View row(int position)
  {
    screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    screen.recyclerView.layout(0, 0, 480, 4000);
    return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowTitle(int position)
  {
    return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
  }

  /** Opens the row's context menu as a long press does, and picks the entry with that label. */
  private void choose(int position, String label) throws Exception
  {
    // createContextMenu calls the row's context-menu listeners the same way a long press does, so
    // the test sees the entries the screen really offers. Matching is by exact title text, so a
    // changed string resource breaks the lookup and triggers the AssertionError below.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.getTitle().toString().equals(label))
      {
        screen.onContextItemSelected(item);
        // Lets work posted by the selection run before the caller asserts.
        AppTestSupport.idle();
        return;
      }
    }
    throw new AssertionError("no entry " + label + " on row " + position);
  }

  private void click(int id) throws Exception
  {
    screen.findViewById(id).performClick();
    // Runs any service the click started, so the player's new state can be checked right after
    // click returns.
    AppTestSupport.runServices();
  }

  private void playRow(int position) throws Exception
  {
    row(position).performClick();
    // Waits up to 5 s for the bound player to report playback, because binding and starting happen
    // after the click.
    AppTestSupport.waitUntil(() -> screen.audioService != null && screen.audioService.isPlaying(), 5000);
  }

  @Test
  public void opensWithItsExpandedList() throws Exception
  {
    // Rows 0 to 4 come from the screen's own entries. Rows 5 and 6 hold the server's list where
    // the expandable entry used to be.
    assertEquals("Chime", rowTitle(0));
    assertEquals("Radio One", rowTitle(3));
    // the expandable entry is replaced by the server's list
    assertEquals("Other Artist - Third Song Again", rowTitle(5));
    assertEquals("Other Artist - First Song Again", rowTitle(6));
  }

  @Test
  public void playsPausesResumesAndStops() throws Exception
  {
    playRow(1);
    assertEquals(SONG2, screen.audioService.getCurrentItem().uri);
    // Each state is asserted straight after click, which depends on click having already run the
    // services.
    click(R.id.pause);
    assertTrue(screen.audioService.isPaused());
    click(R.id.play);
    assertTrue(screen.audioService.isPlaying());
    click(R.id.stop);
    assertTrue(screen.audioService.isStopped());
  }

  @Test
  public void nextAndPreviousStepThroughTheList() throws Exception
  {
    playRow(1);
    // From row 1, next moves to row 2 (SLOW), and previous returns to SONG2.
    click(R.id.next);
    assertEquals(SLOW, screen.audioService.getCurrentItem().uri);
    click(R.id.prev);
    assertEquals(SONG2, screen.audioService.getCurrentItem().uri);
  }

  @Test
  public void seekBarMovesPlayback() throws Exception
  {
    playRow(1);
    SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would. The progress of 4000 is a
    // position in ms, and the window up to 5000 allows for playback moving on; 4000 ms is shown as
    // "0:04".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    AppTestSupport.idle();
    assertTrue(screen.audioService.getPosition() >= 4000 && screen.audioService.getPosition() < 5000);
    assertEquals("0:04", ((TextView)screen.findViewById(R.id.time_current)).getText().toString());
  }

  @Test
  public void shuffleAndRepeatToastAndPersist() throws Exception
  {
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    // A second launch must read the modes saved by the first: SHUFFLE, and ONE_TRACK from the one
    // repeat click.
    Audio562066 again = open();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, again.playlist.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, again.playlist.repeatMode);
  }

  @Test
  public void savedListIsLoadedOnTheNextStartAndRefreshFetchesItAgain() throws Exception
  {
    // The list file appears once the expanded list is saved. Renaming "Chime" in the JSON proves
    // the next start reads the file rather than fetching again.
    File saved = new File(screen.getFilesDir(), "Audio562066_playlist.json");
    AppTestSupport.waitUntil(() -> saved.exists(), 5000);
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    Files.write(saved.toPath(), json.replace("\"Chime\"", "\"Saved Chime\"").getBytes(StandardCharsets.UTF_8));

    screen = open();
    assertEquals("Saved Chime", rowTitle(0));

    // Refresh fetches from the server, so the title returns to "Chime" once the new list has
    // replaced the saved one.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    AppTestSupport.waitUntil(() -> "Chime".equals(screen.playlist.getItem(0).title), 10000);
    assertEquals("Chime", rowTitle(0));
  }

  @Test
  public void shareSendsTheTrack() throws Exception
  {
    choose(3, "Share");
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The shared text is "Listening to", the title, a space and the stream URL.
    assertEquals("Listening to Radio One " + RADIO1, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheLiveStationStatus() throws Exception
  {
    choose(3, "Track info");
    // showingTrackInfo turns true once the info dialog is up; the status text is also given as the
    // assertion message so a failure shows it.
    AppTestSupport.waitUntil(() -> screen.showingTrackInfo, 10000);
    assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.startsWith("Stream is online"));
    TextView shoutcast = (TextView)ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
    assertEquals(screen.trackInfoShoutcast, shoutcast.getText().toString());
  }

  @Test
  public void trackInfoRemembersABadStatusPage() throws Exception
  {
    choose(4, "Track info");
    AppTestSupport.waitUntil(() -> screen.showingTrackInfo, 10000);
    // Row 4 is RADIO3, whose status page is recorded in lastBadHtml. The status text stays empty
    // while the description is still filled.
    assertEquals(RADIO3, screen.lastBadHtml);
    assertEquals("", screen.trackInfoShoutcast);
    assertEquals("A live station whose server is down", screen.trackInfoDescription);
  }

  @Test
  public void trackInfoShowsAFilesDetails() throws Exception
  {
    choose(1, "Track info");
    AppTestSupport.waitUntil(() -> screen.showingTrackInfo, 10000);
    assertEquals("Song Two", screen.trackInfoTitle);
    assertEquals("A remote file", screen.trackInfoDescription);
    // The pending item is cleared once its info has been shown.
    assertEquals(null, screen.pendingTrackInfoItem);
  }

  @Test
  public void setsANotificationSoundAfterWriteSettingsIsGranted() throws Exception
  {
    SetRingtoneServiceTest.MediaStoreStandIn.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppOpsManager appOps = (AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ERRORED);
    choose(0, "Set as notification sound");
    // not granted yet: the screen asks, then opens the system screen for its own package
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();
    // The system settings screen is started for a result, with this app's package as its data URI.
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + screen.getPackageName(), settings.getDataString());

    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
      AppOpsManager.MODE_ALLOWED);
    // Setting the mode to allowed and then returning RESULT_OK plays the user granting the
    // permission. The job resumes and sets the default notification sound.
    shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    AppTestSupport.waitUntil(
      () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null, 10000);
  }

  @Test
  public void downloadsRestartsAndDeletesARemoteTrack() throws Exception
  {
    // Download needs the cache service bound, and playback is stopped first so that nothing plays
    // row 1 while it downloads.
    AppTestSupport.waitUntil(() -> screen.audioCacheService != null, 5000);
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> screen.audioService.isStopped(), 5000);
    choose(1, "Download");
    AppTestSupport.waitUntil(() -> screen.audioCacheService.isReady(SONG2), 10000);
    assertTrue(new File(screen.audioCacheService.getFilePath(SONG2)).exists());
    // The row shows the downloaded status string once the cache reports the file.
    AppTestSupport.waitUntil(() -> screen.getString(R.string.row_status_downloaded)
      .equals(((TextView)row(1).findViewById(R.id.row_status)).getText().toString()), 5000);

    playRow(1);
    screen.audioService.seekTo(5000);
    // After a seek to 5000 ms, Restart must bring the position back under 1000 ms.
    choose(1, "Restart");
    assertTrue(screen.audioService.getPosition() < 1000);

    choose(1, "Delete download");
    AppTestSupport.waitUntil(() -> !screen.audioCacheService.isReady(SONG2), 5000);
  }

  @Test
  public void cancelsARunningDownload() throws Exception
  {
    AppTestSupport.waitUntil(() -> screen.audioCacheService != null, 5000);
    // Robolectric only queues started services, so the test builds FileDownloader itself from the
    // queued intent. It then runs onHandleIntent on a worker thread.
    choose(2, "Download");
    // the downloader runs on its own thread, so the cancel can reach it while it works
    Intent request = nextStarted(FileDownloader.class);
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
    Thread worker = new Thread(() -> downloader.onHandleIntent(request));
    worker.start();
    AppTestSupport.waitUntil(
      () -> screen.audioCacheService.getCacheItem(SLOW).status == CacheItem.CacheItemStatus.DOWNLOADING, 10000);
    choose(2, "Cancel download");
    // The cancel intent is delivered through onStartCommand with startId 2 while the worker is
    // still inside onHandleIntent, the same way a second start reaches a busy service.
    downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
    worker.join(15000);
    AppTestSupport.waitUntil(
      () -> screen.audioCacheService.getCacheItem(SLOW).status == CacheItem.CacheItemStatus.CANCELLED, 5000);
    // A cancelled download leaves no file at its cache path.
    assertFalse(new File(screen.audioCacheService.getFilePath(SLOW)).exists());
  }

  /**
   * Drains the app's queue of started services and returns the first intent for the given class.
   * Intents for other classes that come before it are taken off the queue and lost.
   */
  private static Intent nextStarted(Class<?> type)
  {
    Intent intent;
    while ((intent = shadowOf(AppTestSupport.app()).getNextStartedService()) != null)
    {
      if (intent.getComponent().getClassName().equals(type.getName()))
      {
        return intent;
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " started");
  }
}
