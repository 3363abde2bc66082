/*
 * Robolectric tests for the Audio562083 screen, whose playlist entry is expanded by
 * Audio562083_PlaylistManager from the stub server, giving five rows. start() launches a new
 * screen and waits until both the adapter and the player's list hold five items. If that wait
 * fails, it reports the row count, the manager's saved status, the player's list size and a live
 * probe of the server. Context-menu jobs are sent straight to onContextItemSelected as
 * RoboMenuItems, with the group as the job and the item id as the row, so no menu is built.
 * Several tests edit the saved list file between starts to check that a later start loads it.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
 * Audio562083's jobs, each from its launcher start against the stub server. Its `playlist` entry is
 * expanded by its manager, so the rows are: 0 asset Intro, 1 remote song2, 2-3 the songs of
 * lists/playlist2.m3u (song3, song1), 4 live radio2 (off the air).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio562083Test
{
  private static final String SONG1 = "http://localhost:18562/media/song1.wav";
  private static final String SONG2 = "http://localhost:18562/media/song2.wav";

  /**
   * Replaced by each call to start(), so after a restart the tests talk to the newest screen.
   */
  private Audio562083 activity;

  /** Launches the screen and waits until its manager has brought the expanded (or saved) list. */
  private void start() throws Exception
  {
    activity = AppTestSupport.launch(Audio562083.class).get();
    try
    {
      // Both counts must reach 5, because the adapter can show the list before the player has
      // received it. The wait allows up to 20 s for the manager's fetch.
      AppTestSupport.waitUntil(() -> rows() == 5 && player().getPlaylist() != null && player().getPlaylist().size() == 5, 20000);
    }
    catch (AssertionError e)
    {
      // Rethrows with the current state in the message and the original failure as its cause, so a
      // timeout shows which of the three counts fell short.
      throw new AssertionError("rows " + rows() + ", manager " + Audio562083_PlaylistManager.getSavedStatus(activity) + ", player list "
        + (player().getPlaylist() == null ? null : player().getPlaylist().size()) + ", server " + probe(), e);
    }
  }

  /** What the stub server answers for the list now (for a failed start). */
  private static String probe()
  {
    try
    {
      // Asks the stub server for the list file and returns its status code and content length. Any
      // IOException becomes its text, so the diagnostic itself never throws.
      java.net.HttpURLConnection conn = (java.net.HttpURLConnection)new java.net.URL("http://localhost:18562/lists/playlist2.m3u").openConnection();
      return conn.getResponseCode() + " " + conn.getContentLength();
    }
    catch (java.io.IOException e)
    {
      return e.toString();
    }
  }

  private int rows()
  {
    // Looks the list up by id on each call, because the activity changes when start() runs again.
    RecyclerView list = activity.findViewById(R.id.recycler);
    return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
  }

  private View row(int position)
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // A 3000 px high layout binds the five rows. An unbound position would give a null holder.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 3000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private String rowTitle(int position)
  {
    return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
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

  private String text(int id)
  {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  /** A row's context-menu entry: the group is the job, the item id the row. */
  private void select(int group, int row)
  {
    // The item id carries the row and the group carries the job. The numbers match the named group
    // constants in Audio562071Test: 3 alarm, 4 share, 6 track info, 11 download and play, 12
    // download, 13 cancel, 14 play, 18 restart, 19 delete.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  private static String dialogText(int id)
  {
    // Unlike the other tests' helper, this one ignores visibility and returns the text of a hidden
    // field too.
    return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  /** The progress dialog (3) is gone: removeDialog(3) ran after it was shown (Robolectric's removeDialog only forgets it). */
  private boolean progressRemoved()
  {
    return shadowOf(activity).getDialogById(3) == null;
  }

  private File savedList()
  {
    // The file where the manager saves the expanded list; the tests edit it between starts.
    return new File(activity.getFilesDir(), "Audio562083_playlist.json");
  }

  @Test
  public void opensWithItsExpandedList() throws Exception
  {
    start();
    assertEquals(activity.getString(R.string.Audio562083_activity_title), activity.getTitle().toString());
    assertEquals("Intro", rowTitle(0));
    // Rows 2 and 3 are the two songs of the fetched list, shown under the titles the server's list
    // gives them.
    assertEquals("Song Two", rowTitle(1));
    // the expandable entry is replaced by the list its manager fetched from the server
    assertEquals("Other Artist - Third Song Again", rowTitle(2));
    assertEquals("Other Artist - First Song Again", rowTitle(3));
    assertEquals("Radio Two", rowTitle(4));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
  }

  @Test
  public void aTappedRowPlaysAndPauseResumeAndStopWork() throws Exception
  {
    start();
    // a fresh launch plays the first track
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
    row(1).performClick();
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG2.equals(player().getCurrentItem().uri), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    click(R.id.pause);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG2.equals(player().getCurrentItem().uri), 5000);
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
  }

  @Test
  public void previousNextAndSeek() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    // Next from index 0 moves to 1, and previous returns to 0; the wait checks both playing and
    // the index.
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 1, 5000);
    click(R.id.prev);
    AppTestSupport.waitUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 5000);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // A progress of 4000 is a user seek to 4000 ms, shown as "0:04".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    AppTestSupport.waitUntil(() -> player().getPosition() >= 4000, 5000);
    assertEquals("0:04", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatToastTheirStateAndPersistAcrossStarts() throws Exception
  {
    start();
    // Shuffle on, one repeat click giving repeat-current-song, then the menu switching to
    // ALL_TRACKS.
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    // the next start's list takes the stored modes
    start();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
  }

  @Test
  public void theExpandedListIsSavedLoadedOnTheNextStartAndRefreshedFromTheMenu() throws Exception
  {
    start();
    AppTestSupport.waitUntil(() -> savedList().exists(), 5000);
    String json = new String(Files.readAllBytes(savedList().toPath()), StandardCharsets.UTF_8);
    // Renaming "Intro" in the saved JSON proves that the next start shows the file's list.
    Files.write(savedList().toPath(), json.replace("\"Intro\"", "\"Saved Intro\"").getBytes(StandardCharsets.UTF_8));
    start();
    assertEquals("Saved Intro", rowTitle(0));
    // Refresh fetches the list again, which brings back "Intro" within 15 s.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    AppTestSupport.waitUntil(() -> "Intro".equals(player().getPlaylist().getItem(0).title), 15000);
    assertEquals("Intro", rowTitle(0));
  }

  @Test
  public void shareSendsAListedTrackWithItsUrl() throws Exception
  {
    start();
    // Shares row 2, the list's first song; the text carries its title and stream URL.
    select(4, 2);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals(activity.getString(R.string.listening_to, "Other Artist - Third Song Again http://localhost:18562/media/song3.wav"),
      sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoOnTheOffAirStationShowsItOffline() throws Exception
  {
    start();
    // Track info on row 4, the off-air station. The status text starts with the offline string,
    // and the wait dialog is removed.
    select(6, 4);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Radio Two", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_offline)));
    assertEquals("A live station that is off the air", dialogText(R.id.description_text));
    assertTrue(progressRemoved());
  }

  @Test
  public void trackInfoOnFilesShowsTheirTagsTitleAndDescription() throws Exception
  {
    start();
    // Seeds artist and album for SONG1, row 3, before asking for its info.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other Artist");
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SONG1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Album");
    select(6, 3);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Other Artist", dialogText(R.id.artist_text));
    assertEquals("Stub Album", dialogText(R.id.album_text));
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();
    assertFalse(activity.showingTrackInfo);

    // the dialog is filled from these fields when it is shown again
    select(6, 0);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Intro", activity.trackInfoTitle);
    assertEquals("A short bundled tone", activity.trackInfoDescription);
    assertEquals("", activity.trackInfoArtist);
    assertTrue(progressRemoved());
  }

  @Test
  public void setsARemoteFileAsTheAlarmAndRefusesTheLiveStream() throws Exception
  {
    SetRingtoneServiceTest.MediaStoreStandIn media = SetRingtoneServiceTest.MediaStoreStandIn.install();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    start();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    select(3, 1);
    AppTestSupport.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null, 10000);
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
    ContentValues entry = media.rows.get(alarm.getLastPathSegment());
    assertNotNull(entry);
    assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    // The stored file must be exactly 32044 bytes long, the full file that was stored.
    assertEquals(32044, media.files.get(alarm.getLastPathSegment()).length());

    // Row 4 is a live station, so the alarm job is refused with a toast.
    select(3, 4);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aDownloadPlaysFromTheCacheRestartsAndIsDeleted() throws Exception
  {
    start();
    select(12, 1);
    AppTestSupport.waitUntil(() -> cache().isReady(SONG2), 15000);
    // The cached copy's path is built from the cache item's fileName.
    File file = new File(cache().getCachedFilePath(cache().getCacheItem(SONG2).fileName));
    assertTrue(file.exists());
    // Play on row 1 after the download must use the cached copy, so isStreaming is false.
    select(14, 1);
    AppTestSupport.waitUntil(() -> player().isPlaying() && SONG2.equals(player().getCurrentItem().uri), 5000);
    // the downloaded copy is played, not the stream
    assertFalse(player().isStreaming());
    player().seekTo(4000);
    // Restart after a seek to 4000 ms brings the position under 1000 ms. Delete then removes the
    // file and clears isReady.
    select(18, 1);
    assertTrue(player().getPosition() < 1000);
    select(19, 1);
    AppTestSupport.waitUntil(() -> !file.exists() && !cache().isReady(SONG2), 5000);
  }

  @Test
  public void downloadAndPlayStartsPlaybackWhenTheFileLands() throws Exception
  {
    start();
    // Download and play on row 3 starts SONG1 only once its cached file is ready.
    select(11, 3);
    AppTestSupport.waitUntil(() -> cache().isReady(SONG1) && player().isPlaying() && SONG1.equals(player().getCurrentItem().uri), 15000);
    assertFalse(player().isStreaming());
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception
  {
    // a list saved by an earlier start names a slow copy of the list's first song
    start();
    // The saved list is edited so row 2's URI becomes the slow copy, which keeps the download
    // running long enough to cancel.
    AppTestSupport.waitUntil(() -> savedList().exists(), 5000);
    String json = new String(Files.readAllBytes(savedList().toPath()), StandardCharsets.UTF_8);
    Files.write(savedList().toPath(), json.replace("song3.wav", "song3.wav?slow=1").getBytes(StandardCharsets.UTF_8));
    start();
    // Checks that the restart really loaded the edited list before downloading row 2.
    String slow = player().getPlaylist().getTrackUri(2);
    assertTrue(slow, slow.endsWith("?slow=1"));
    select(12, 2);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(slow).status == CacheItem.CacheItemStatus.DOWNLOADING, 10000);
    // Cancel must move the item from DOWNLOADING to CANCELLED, and it must not become ready.
    select(13, 2);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(slow).status == CacheItem.CacheItemStatus.CANCELLED, 15000);
    assertFalse(cache().isReady(slow));
  }
}
