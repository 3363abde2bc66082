/*
 * Robolectric tests that launch the Audio562088 screen and drive it through its views, its seek
 * bar listener and its context-menu handler, then check the bound AudioService and
 * AudioCacheService. Each test calls start() first, which launches a fresh activity and blocks
 * until the player holds the five-entry list. Playback, downloads and metadata lookups finish off
 * the test thread, so most checks poll with AppTestSupport.waitUntil rather than asserting at
 * once. The row helpers lay out the RecyclerView by hand before reading a row, and the dialog
 * helpers always read the latest dialog Robolectric saw.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio562088's jobs, each from its launcher start against the stub server. Its list is built
 * straight from its arrays: 0 asset Intro, 1 remote song1, 2 slow remote song2, 3 live radio1,
 * 4 live radio3 (server down).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562088Test
{
  /**
   * The tests compare these against cache keys, the current item's uri and lastHtml, so each must
   * equal the string the screen's list holds for its row.
   */
  private static final String SONG1 = "http://localhost:18562/media/song1.wav";
  private static final String SLOW = "http://localhost:18562/media/song2.wav?slow=1";
  private static final String RADIO3 = "http://localhost:18562/live/radio3";

  /**
   * Reassigned by every start(), so after a second start() the helpers act on the new screen.
   */
  private Audio562088 activity;

  /** Launches the screen and waits until its list is in the bound player. */
  private void start() throws Exception
  {
    activity = AppTestSupport.launch(Audio562088.class).get();
    // The null check stops getPlaylist().size() from throwing while the list is not yet set; the
    // 10 s limit covers the service bind and the list build.
    AppTestSupport.waitUntil(() -> player().getPlaylist() != null && player().getPlaylist().size() == 5, 10000);
  }

  private View row(int position)
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Robolectric runs no layout pass on its own, so the list is measured and laid out here; 3000
    // px of height gives all five rows room, and without a laid-out holder
    // findViewHolderForAdapterPosition returns null and itemView throws.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 3000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowText(int position, int id)
  {
    return ((TextView)row(position).findViewById(id)).getText().toString();
  }

  private static AudioService player()
  {
    return AppTestSupport.service(AudioService.class);
  }

  private static AudioCacheService cache()
  {
    return AppTestSupport.service(AudioCacheService.class);
  }

  private void click(int id)
  {
    activity.findViewById(id).performClick();
  }

  /** A row's context-menu entry: the group is the job, the item id the row. */
  private void select(int group, int row)
  {
    // The RoboMenuItem's item id is the row, so select(6, 3) asks for track info on row 3, radio1.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    // Calls the handler directly, skipping the long press and menu inflation.
    activity.onContextItemSelected(item);
  }

  private static String dialogText(int id)
  {
    // Reads from whichever dialog was shown last; with no dialog shown this throws a
    // NullPointerException.
    return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  private static void closeDialog()
  {
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the main-looper work the button click posted, so the next select sees the dialog
    // closed.
    AppTestSupport.idle();
  }

  /** The progress dialog (3) is gone: removeDialog(3) ran after it was shown (Robolectric's removeDialog only forgets it). */
  private boolean progressRemoved()
  {
    return shadowOf(activity).getDialogById(3) == null;
  }

  @Test
  public void opensWithItsRowsAndControls() throws Exception
  {
    start();
    // The title comes from a string resource, not from the list.
    assertEquals(activity.getString(R.string.Audio562088_activity_title), activity.getTitle().toString());
    assertEquals("Intro", rowText(0, R.id.row_title));
    assertEquals("A remote file", rowText(1, R.id.row_description));
    assertEquals("Radio Three", rowText(4, R.id.row_title));
    // Every transport control must be visible right after launch, before any playback state
    // changes.
    for (int id : new int[] { R.id.prev, R.id.next, R.id.stop, R.id.seekbar, R.id.indicator_shuffle, R.id.indicator_repeat })
    {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
  }

  @Test
  public void itsListIsBuiltFromItsArraysWithoutTheManager() throws Exception
  {
    start();
    Playlist list = player().getPlaylist();
    assertEquals("Audio562088/playlist_5", list.folder);
    assertTrue(list.getItem(0).isAsset());
    assertTrue(list.getItem(1).isDownloadable());
    assertTrue(list.getItem(3).type.isLive());
    // the launch plays the bundled asset from the playlist's folder
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getCurrentItem().isAsset(), 5000);
    // nothing to expand: the manager is never asked and the menu offers no refresh
    assertEquals(PlaylistStatus.UNKNOWN, Audio562088_PlaylistManager.readStatus(activity));
    assertNull(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
  }

  @Test
  public void playPauseResumeStopAndPlayAgain() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    click(R.id.pause);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    // Pause and play share one spot: once paused, the play button is the visible one.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
    click(R.id.play);
    // Play after stop starts again from index 0, not from where playback stopped.
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
  }

  @Test
  public void previousNextAndSeek() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    click(R.id.prev);
    // from the first track previous wraps to the last
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 4, 5000);
    // With five entries, next from index 4 wraps back to index 0.
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as if the user dragged the thumb to 6000 ms.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
    AppTestSupport.waitUntil(() -> player().getPosition() >= 6000, 5000);
    // 6000 ms is shown as minutes:seconds, here 0:06.
    assertEquals("0:06", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
  }

  @Test
  public void shuffleAndRepeatToastTheirStateAndPersistAcrossStarts() throws Exception
  {
    start();
    click(R.id.indicator_repeat);
    // Two taps from the starting mode give repeat-all, as the toast shows; a single tap is not
    // checked.
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    // the next start builds its list with the stored modes
    start();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
    // One tap from ALL_TRACKS turns repeat off.
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsTheStationWithItsUrl() throws Exception
  {
    start();
    select(4, 3);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The shared text fills listening_to with the station's title, a space and its URL.
    assertEquals(activity.getString(R.string.listening_to, "Radio One http://localhost:18562/live/radio1"), sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoOnTheLiveStationShowsItOnlineWithItsSong() throws Exception
  {
    start();
    select(6, 3);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    // The title text joins the station name, a blank line and the current song using the platform
    // line separator, so the expected string is built the same way.
    String eol = System.getProperty("line.separator");
    assertEquals("Radio One" + eol + eol + "Stub Artist - Live & Loud, Part 1", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    // metadata_bitrate formatted with 128 must appear in the status text.
    assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    assertTrue(progressRemoved());
  }

  @Test
  public void trackInfoOnTheDownStationShowsTitleAndDescriptionAndIsNotLookedUpAgain() throws Exception
  {
    start();
    select(6, 4);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    // lastHtml holds the station URL that was looked up.
    assertEquals(RADIO3, activity.lastHtml);
    assertEquals("Radio Three", dialogText(R.id.title_text));
    assertEquals("A live station whose server is down", dialogText(R.id.description_text));
    // Since the server is down there is no stream status, so that text view is hidden.
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    closeDialog();

    // the second time the dialog opens at once, with no lookup
    select(6, 4);
    // Only an idle, no polling: with the result kept from the first lookup, the dialog must open
    // on the main looper without waiting for a background task.
    AppTestSupport.idle();
    // A null pendingTask shows no new lookup was started.
    assertNull(activity.pendingTask);
    assertTrue(activity.showingTrackInfo);
    assertEquals("Radio Three", activity.trackInfoTitle);
    assertTrue(progressRemoved());
  }

  @Test
  public void trackInfoOnFilesShowsTheirTags() throws Exception
  {
    start();
    // Registered before the select so the shadow retriever returns 2019 as the year when SONG1 is
    // read.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    select(6, 1);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Song One", dialogText(R.id.title_text));
    assertEquals("2019", dialogText(R.id.year_text));
    closeDialog();

    // the dialog is filled from these fields when it is shown again
    select(6, 0);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Intro", activity.trackInfoTitle);
    assertEquals("A short bundled tone", activity.trackInfoDescription);
    // The bundled tone has no year tag, and the field holds an empty string, not null.
    assertEquals("", activity.trackInfoYear);
    assertTrue(progressRemoved());
  }

  @Test
  public void setsTheBundledToneAsRingtoneAndRefusesALiveStream() throws Exception
  {
    SetRingtoneServiceTest.MediaStoreStandIn media = SetRingtoneServiceTest.MediaStoreStandIn.install();
    // External storage must be mounted before start(), since the screen is created in that state.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    start();
    // Both permissions are granted after launch but before the ringtone request, so the request
    // finds them.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Group 1 on row 0 asks to set the bundled asset as ringtone; the default ringtone uri is set
    // only after background work, hence the poll.
    select(1, 0);
    AppTestSupport.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null, 10000);
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
    // The inserted row is found by the last path segment of the uri the ringtone manager now
    // holds.
    ContentValues entry = media.rows.get(ringtone.getLastPathSegment());
    assertNotNull(entry);
    assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

    select(1, 3);
    // A live stream is refused at once with a toast naming the ringtone target, with no polling
    // needed.
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void downloadAndPlayThenPauseRestartStopAndDelete() throws Exception
  {
    start();
    // Group 11 on row 1 downloads SONG1 and then plays it, so the wait needs the cache entry ready
    // and SONG1 playing.
    select(11, 1);
    AppTestSupport.waitUntil(() -> cache().isReady(SONG1) && player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 15000);
    // Once cached, the track plays from the local file and not as a stream.
    assertFalse(player().isStreaming());
    assertEquals(activity.getString(R.string.row_status_downloaded), rowText(1, R.id.row_status));
    select(16, 1);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    // Seeks to 5000 ms so the restart below has a nonzero position to reset.
    player().seekTo(5000);
    select(18, 1);
    // Checked with no wait: restart resets the position before select returns.
    assertTrue(player().getPosition() < 1000);
    select(17, 1);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
    // The file's path is taken before the delete, so its removal can be checked afterwards.
    File file = new File(cache().getCachedFilePath(cache().getCacheItem(SONG1).fileName));
    assertTrue(file.exists());
    select(19, 1);
    // The delete runs in the background: both the file and the ready flag must go.
    AppTestSupport.waitUntil(() -> !file.exists() && !cache().isReady(SONG1), 5000);
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception
  {
    start();
    // Group 12 on row 2 starts a download of the slow song2, and the cancel waits until it is
    // actually DOWNLOADING so there is a transfer to stop.
    select(12, 2);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SLOW).status == CacheItem.CacheItemStatus.DOWNLOADING, 10000);
    select(13, 2);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(SLOW).status == CacheItem.CacheItemStatus.CANCELLED, 15000);
    // A cancelled download must leave the entry not ready.
    assertFalse(cache().isReady(SLOW));
  }
}
