/*
 * Robolectric tests that run the Audio562071 screen against the stub server. This screen builds
 * its list from resource arrays, with no playlist manager, and plays its first row as soon as the
 * player is bound. The player and cache are fetched from AppTestSupport.service, not through the
 * activity, so they stay reachable across relaunches and destroys. Context-menu entries are chosen
 * by group id (the constants below) through AppTestSupport, and most assertions wait on service
 * state because clicks here do not run services themselves. Several tests keep the
 * ActivityController so they can stop and destroy the screen, then launch it again to check what
 * persists.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio562071's jobs, each from its launcher start against the stub server. Its list is built from
 * its resource arrays: 0 bundled asset, 1 remote song1, 2 slow remote song3, 3 live radio1, 4 live
 * radio3 (down).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562071Test
{
  /**
   * SONG1 is row 1 and SLOW is row 2, the copy the stub server sends slowly. RADIO1 and RADIO3 are
   * rows 3 and 4.
   */
  private static final String SONG1 = "http://localhost:18562/media/song1.wav";
  private static final String SLOW = "http://localhost:18562/media/song3.wav?slow=1";
  private static final String RADIO1 = "http://localhost:18562/live/radio1";
  private static final String RADIO3 = "http://localhost:18562/live/radio3";

  // the screen's context-menu groups
  private static final int RINGTONE = 1;
  private static final int NOTIFICATION = 2;
  private static final int ALARM = 3;
  private static final int SHARE = 4;
  private static final int TRACK_INFO = 6;
  /**
   * These must equal the group ids the adapter gives its entries, because choose and offers match
   * on getGroupId. Unused numbers such as 5, 7 to 10 and 15 are groups these tests never pick.
   */
  private static final int DOWNLOAD_AND_PLAY = 11;
  private static final int DOWNLOAD = 12;
  private static final int CANCEL_DOWNLOAD = 13;
  private static final int PLAY = 14;
  private static final int PAUSE = 16;
  private static final int STOP = 17;
  private static final int RESTART = 18;
  private static final int DELETE = 19;

  /**
   * Kept so a test can pause, stop and destroy this launch before starting another.
   */
  private ActivityController<Audio562071> controller;
  private Audio562071 activity;

  /** Launches the screen; a fresh launch plays its first track once the player is bound. */
  private void start() throws Exception
  {
    controller = AppTestSupport.launch(Audio562071.class);
    activity = controller.get();
    // A playing first track and a non-empty cache directory path together show that both services
    // are up, allowing up to 10 s.
    AppTestSupport.waitUntil(() -> player().isPlaying() && cache().getCacheDirectory().length() > 0, 10000);
  }

  private static AudioService player()
  {
    return AppTestSupport.service(AudioService.class);
  }

  private static AudioCacheService cache()
  {
    return AppTestSupport.service(AudioCacheService.class);
  }

  private int rows()
  {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    // Returns 0 before the adapter is attached, so it can be called right after launch.
    return adapter == null ? 0 : adapter.getItemCount();
  }

  private View row(int position)
  {
    // Lays the list out at a fixed size so the holders are bound. Otherwise
    // findViewHolderForAdapterPosition returns null.
    activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    activity.recyclerView.layout(0, 0, 480, 4000);
    return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowText(int position, int id)
  {
    TextView view = row(position).findViewById(id);
    // A hidden view gives null, which lets tests assert that a row status or dialog field is
    // absent rather than merely empty.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** Long-presses the row (its context menu as the adapter builds it) and picks the entry of that group. */
  private void choose(int position, int group)
  {
    AppTestSupport.choose(activity, position, group);
    // Idles after the choice so the screen's immediate reaction, such as a toast or a started
    // activity, is in place.
    AppTestSupport.idle();
  }

  private boolean offers(int position, int group)
  {
    // Builds the row's real context menu, so a missing group means the adapter does not offer that
    // job for that row.
    ContextMenu menu = AppTestSupport.contextMenu(activity, position);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).getGroupId() == group)
      {
        return true;
      }
    }
    return false;
  }

  private void click(int id)
  {
    // Does not run services, so callers wait on the player's state afterwards.
    activity.findViewById(id).performClick();
  }

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  private String dialogText(int id)
  {
    // Reads the most recent dialog Robolectric recorded, and returns null for a hidden field.
    TextView view = ShadowDialog.getLatestDialog().findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /**
   * The user closes the info dialog. Robolectric's showDialog prepares a managed dialog only when it
   * creates it (Android prepares it on every show), so the closed dialog is removed, not just dismissed.
   */
  private void closeTrackInfo()
  {
    // Dialog id 2 is the info dialog. Resetting showingTrackInfo makes the next waitForTrackInfo
    // wait for a new show instead of passing on the old flag.
    activity.removeDialog(2);
    activity.showingTrackInfo = false;
  }

  private void waitForTrackInfo() throws Exception
  {
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
  }

  @Test
  public void opensWithItsTitleRowsAndControls() throws Exception
  {
    start();
    // A fresh start is already playing row 0, so the bar shows "Intro" as the current track.
    assertEquals(activity.getString(R.string.Audio562071_activity_title), activity.getTitle().toString());
    assertEquals(5, rows());
    assertEquals("Intro", rowText(0, R.id.row_title));
    assertEquals("A live station whose server is down", rowText(4, R.id.row_description));
    for (int id : new int[] { R.id.pause, R.id.prev, R.id.next, R.id.stop, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat })
    {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    assertEquals("Intro", text(R.id.track_title));
  }

  @Test
  public void itsListIsBuiltFromItsResourcesWithoutTheManager() throws Exception
  {
    // Launched without start(), so the five rows must be present before any service has run.
    controller = AppTestSupport.launch(Audio562071.class);
    activity = controller.get();
    // no service has run yet: the rows come straight from the arrays
    assertEquals(5, rows());
    // This screen has no refresh entry in its toolbar.
    assertNull(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    AppTestSupport.waitUntil(() -> player().isPlaying(), 10000);
    // the first row is the bundled file, played from the app's assets
    assertTrue(player().getCurrentItem().isAsset());
    assertFalse(player().isStreaming());
    controller.pause().stop().destroy();
    AppTestSupport.runServices();
    // After teardown and the service run, no list file exists, because nothing here saves the
    // list.
    assertFalse(new File(activity.getFilesDir(), "Audio562071_playlist.json").exists());
  }

  @Test
  public void aTappedRowPlaysAndPauseResumeAndStopWork() throws Exception
  {
    start();
    // Pause swaps the visible button to play, and play swaps it back. Stop leaves play visible.
    row(1).performClick();
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 5000);
    assertEquals("Song One", text(R.id.track_title));
    click(R.id.pause);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void aFreshStartLeavesTheTrackThatPlaysAlone() throws Exception
  {
    start();
    row(1).performClick();
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 5000);
    // opened once more from the launcher while the player goes on
    Audio562071 again = Robolectric.buildActivity(Audio562071.class, activity.getIntent()).setup().get();
    AppTestSupport.waitUntil(() -> again.recyclerView.getAdapter() != null, 5000);
    assertEquals(SONG1, player().getCurrentItem().uri);
  }

  @Test
  public void aStopBeforeThePlayerConnectsUnbindsIt() throws Exception
  {
    start();
    // The second launch is created and started but stopped before resume, possibly before its
    // player connection arrives. Reflection reads the private serviceConnection field, so renaming
    // that field breaks this test.
    ActivityController<Audio562071> again = Robolectric.buildActivity(Audio562071.class, activity.getIntent()).create().start();
    again.stop();
    java.lang.reflect.Field connection = Audio562071.class.getDeclaredField("serviceConnection");
    connection.setAccessible(true);
    // Robolectric records each connection passed to unbindService, so the test checks that this
    // launch's own connection is among them.
    assertTrue(shadowOf(AppTestSupport.app()).getUnboundServiceConnections().contains(connection.get(again.get())));
  }

  @Test
  public void previousNextAndTheSeekBarMovePlayback() throws Exception
  {
    start();
    // Starting on row 0, previous wraps to row 4 (RADIO3), next wraps back to row 0, and next
    // again reaches row 1 (SONG1).
    click(R.id.prev);
    // from the first track, previous wraps to the last
    AppTestSupport.waitUntil(() -> player().isPlaying() && RADIO3.equals(player().getCurrentItem().uri), 5000);
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getCurrentItem().isAsset(), 5000);
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 5000);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // A user-made change of 4000 seeks to 4000 ms, shown as "0:04". "0:10" is SONG1's length as
    // the screen formats it.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    AppTestSupport.waitUntil(() -> player().getPosition() >= 4000, 5000);
    assertEquals("0:04", text(R.id.time_current));
    assertEquals("0:10", text(R.id.time_total));
  }

  @Test
  public void shuffleAndRepeatToastTheirStateAndPersistAcrossStarts() throws Exception
  {
    start();
    // Shuffle on is toasted. One repeat click gives the repeat-current-song mode, and the
    // repeat_mode_all menu item then sets ALL_TRACKS.
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    // Destroying and starting again checks that both modes come back from storage into the
    // player's list.
    controller.pause().stop().destroy();

    start();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
    // Clicking repeat from ALL_TRACKS turns repeat off, so the cycle does not return to repeat-one
    // from there.
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheRowsTrackAndTheMenuSendsWhatIsPlaying() throws Exception
  {
    start();
    // Row 3's share text is the station title and its URL inside the listening_to string.
    choose(3, SHARE);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(activity.getString(R.string.listening_to, "Radio One " + RADIO1), sent.getStringExtra(Intent.EXTRA_TEXT));
    // the bundled track playing has no link to share
    shadowOf(activity).clickMenuItem(R.id.share);
    sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(activity.getString(R.string.listening_to, "Intro"), sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsTheLiveStationsFigures() throws Exception
  {
    start();
    choose(3, TRACK_INFO);
    waitForTrackInfo();
    // The dialog joins lines with the platform line separator. The title is the station name, a
    // blank line, then the song the stub's status page reports.
    String nl = System.getProperty("line.separator");
    assertEquals("Radio One" + nl + nl + "Stub Artist - Live & Loud, Part 1", dialogText(R.id.title_text));
    // The status block is built in order from the figures the stub server reports: online, current
    // listeners with its two numbers (3 and 2), peak 12, max 100 and a bitrate of 128.
    assertEquals(activity.getString(R.string.metadata_status_online) + nl
      + activity.getString(R.string.metadata_current_listeners, 3, 2) + nl
      + activity.getString(R.string.metadata_peak_listeners, 12) + nl
      + activity.getString(R.string.metadata_max_listeners, 100) + nl
      + activity.getString(R.string.metadata_bitrate, 128), dialogText(R.id.shoutcast_text));
    assertEquals("A live station", dialogText(R.id.description_text));
  }

  @Test
  public void aDownStationShowsTitleAndDescriptionAndIsNotLookedUpAgain() throws Exception
  {
    start();
    choose(4, TRACK_INFO);
    waitForTrackInfo();
    // Row 4's page is recorded in lastHtml, and its status field is hidden rather than shown
    // empty.
    assertEquals(RADIO3, activity.lastHtml);
    assertEquals("Radio Three", dialogText(R.id.title_text));
    assertNull(dialogText(R.id.shoutcast_text));
    assertEquals("A live station whose server is down", dialogText(R.id.description_text));

    closeTrackInfo();
    // With RADIO3 already recorded, choosing info again shows the dialog at once. currentTrackTask
    // stays null because no lookup starts.
    choose(4, TRACK_INFO);
    // the known bad page is not fetched again: the dialog is back at once, with no lookup running
    assertTrue(activity.showingTrackInfo);
    assertNull(activity.currentTrackTask);
    // the info dialog is the last one shown: the wait dialog was closed before it, not opened over it
    assertEquals("A live station whose server is down", dialogText(R.id.description_text));
    // Dialog id 3 is the wait dialog, and its absence here shows it was removed before the info
    // dialog came back.
    assertNull(shadowOf(activity).getDialogById(3));
  }

  @Test
  public void trackInfoShowsABundledAndARemoteFilesDetails() throws Exception
  {
    start();
    // Row 0 is the bundled asset, whose info comes from its list entry.
    choose(0, TRACK_INFO);
    waitForTrackInfo();
    assertEquals("Intro", dialogText(R.id.title_text));
    assertEquals("A short bundled tone", dialogText(R.id.description_text));

    closeTrackInfo();
    // The metadata retriever is seeded for SONG1, so the artist field is filled while album, with
    // no value given, stays hidden.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
    choose(1, TRACK_INFO);
    waitForTrackInfo();
    assertEquals("Song One", dialogText(R.id.title_text));
    assertEquals("Stub Artist", dialogText(R.id.artist_text));
    assertNull(dialogText(R.id.album_text));
    assertEquals("A remote file", dialogText(R.id.description_text));
  }

  @Test
  public void setsABundledAndARemoteTrackAsRingtoneNotificationAndAlarm() throws Exception
  {
    start();
    SetRingtoneServiceTest.MediaStoreStandIn media = SetRingtoneServiceTest.MediaStoreStandIn.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Each job is a menu group, a row, and the RingtoneManager type it should set: the asset as
    // ringtone, SONG1 as notification, and the asset as alarm.
    int[][] jobs = {
      { RINGTONE, 0, RingtoneManager.TYPE_RINGTONE },
      { NOTIFICATION, 1, RingtoneManager.TYPE_NOTIFICATION },
      { ALARM, 0, RingtoneManager.TYPE_ALARM } };
    String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
    for (int i = 0; i < jobs.length; i++)
    {
      int type = jobs[i][2];
      choose(jobs[i][1], jobs[i][0]);
      // The type is copied into a local so the lambda can capture it. The wait ends once that
      // default has been written.
      AppTestSupport.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null, 10000);
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
      ContentValues entry = media.rows.get(sound.getLastPathSegment());
      assertNotNull(sound.toString(), entry);
      assertTrue(entry.getAsBoolean(flags[i]));
      assertEquals(jobs[i][1] == 0 ? "Intro" : "Song One", entry.getAsString(MediaStore.MediaColumns.TITLE));
    }
  }

  @Test
  public void aLiveStreamIsNotSetAsASound() throws Exception
  {
    start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Choosing alarm on live row 3 toasts a refusal that names the alarm sound. Even after
    // services run, no alarm default is set.
    choose(3, ALARM);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    AppTestSupport.runServices();
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void aDownloadShowsOnItsRowAndRestartAndDeleteResetIt() throws Exception
  {
    start();
    // Playback is stopped first so the download does not compete with the player for row 1.
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
    // Live row 3 does not offer Download at all.
    assertFalse(offers(3, DOWNLOAD));
    choose(1, DOWNLOAD);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SONG1).downloaded, 15000);
    File file = new File(cache().getFilePath(SONG1));
    assertTrue(file.exists());
    AppTestSupport.waitUntil(() -> activity.getString(R.string.row_status_downloaded).equals(rowText(1, R.id.row_status)), 5000);

    // The size is set to 16000 so Restart has something to reset: it must bring the cached size
    // back to 0.
    cache().setFileSize(SONG1, 16000);
    choose(1, RESTART);
    assertEquals(0, cache().getCacheItem(SONG1).size);

    // Delete removes the file, clears the downloaded flag, returns the status to READY and hides
    // the row's status text.
    choose(1, DELETE);
    AppTestSupport.waitUntil(() -> !file.exists() && !cache().getCacheItem(SONG1).downloaded, 5000);
    assertEquals(CacheItem.CacheItemStatus.READY, cache().getCacheItem(SONG1).status);
    AppTestSupport.waitUntil(() -> rowText(1, R.id.row_status) == null, 5000);
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception
  {
    start();
    choose(2, DOWNLOAD);
    File part = new File(cache().getFilePath(SLOW));
    // The partial file already exists while the status is DOWNLOADING, and the row shows the
    // downloading text.
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SLOW).status == CacheItem.CacheItemStatus.DOWNLOADING && part.exists(), 10000);
    AppTestSupport.waitUntil(() -> activity.getString(R.string.row_status_downloading).equals(rowText(2, R.id.row_status)), 5000);
    choose(2, CANCEL_DOWNLOAD);
    // the partial file goes once the transfer sees the cancel
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SLOW).status == CacheItem.CacheItemStatus.CANCELLED && !part.exists(), 15000);
    assertFalse(cache().getCacheItem(SLOW).downloaded);
  }

  @Test
  public void downloadAndPlayPlaysTheCachedCopyAndTheRowsEntriesDriveIt() throws Exception
  {
    start();
    // Download-and-play begins playing SONG1 only once it is cached, so isStreaming false shows
    // the local copy is in use.
    choose(1, DOWNLOAD_AND_PLAY);
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 15000);
    assertTrue(cache().getCacheItem(SONG1).downloaded);
    assertFalse(player().isStreaming());
    // The row's own PAUSE, PLAY and STOP entries drive the player the same way the bar's buttons
    // do.
    choose(1, PAUSE);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    choose(1, PLAY);
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    choose(1, STOP);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
  }
}
