/*
 * Launches the Audio562043 screen before each test and waits until AudioService has a playlist,
 * then works it through its controls, menus and per-row context menus. A row job is picked by the
 * context-menu group id passed to select, and the tests use ids such as 12 to download, 13 to
 * cancel, 19 to delete and 6 for track info. Outcomes are read from AudioService,
 * AudioCacheService, recorded intents and toasts, shared preferences and public fields of the
 * activity such as showingTrackInfo. Robolectric shadows supply media tags, extraction failures,
 * app-op modes and storage state.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio562043's jobs, each from its launcher start against the stub server. Rows: 0 asset, 1 remote, 2 slow remote, 3 live radio1, 4 live radio3 (down), 5 remote answering 500. */
@RunWith(RobolectricTestRunner.class)
public class Audio562043Test
{
  private Audio562043 activity;

  @Before
  public void start() throws Exception
  {
    activity = AppTestSupport.launch(Audio562043.class).get();
    // Both the service and its playlist must exist, because most tests read player().getPlaylist()
    // straight away.
    AppTestSupport.waitUntil(() -> player() != null && player().getPlaylist() != null, 5000);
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

  /** A row's context-menu entry, picked as the user would: the group is the job. */
  private void select(int group, int row)
  {
    // AppTestSupport.choose takes the row before the group, the reverse of this method's
    // parameters.
    AppTestSupport.choose(activity, row, group);
  }

  private Intent sent()
  {
    // Each call takes the next recorded intent, so two calls in one test read two different sends.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void opensWithItsTitleRowsAndControls() throws Exception
  {
    assertEquals(activity.getString(R.string.Audio562043_activity_title), activity.getTitle().toString());
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(6, list.getAdapter().getItemCount());
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    assertEquals("Chime", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
    assertNotNull(activity.findViewById(R.id.seekbar));
  }

  @Test
  public void aStopBeforeThePlayerConnectsUnbindsIt() throws Exception
  {
    // A second instance is created and started, then stopped before the test waits for the player
    // connection to complete.
    ActivityController<Audio562043> again = Robolectric.buildActivity(Audio562043.class, activity.getIntent()).create().start();
    again.stop();
    // The connection field is private, so reflection is used to find it among the connections the
    // app reports as unbound.
    java.lang.reflect.Field connection = Audio562043.class.getDeclaredField("playerConnection");
    connection.setAccessible(true);
    assertTrue(shadowOf(AppTestSupport.app()).getUnboundServiceConnections().contains(connection.get(again.get())));
  }

  @Test
  public void playPauseStopPreviousNextAndSeek() throws Exception
  {
    // a fresh launch plays the first track
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    click(R.id.pause);
    AppTestSupport.waitUntil(() -> player().isPaused(), 5000);
    click(R.id.play);
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    click(R.id.next);
    AppTestSupport.waitUntil(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying(), 5000);
    click(R.id.prev);
    AppTestSupport.waitUntil(() -> player().getPlaylist().getCurrentIndex() == 0 && player().isPlaying(), 5000);
    // The listener is called directly with 4000 ms, and the time label must then read "0:04".
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    AppTestSupport.waitUntil(() -> player().getPosition() >= 4000, 5000);
    assertEquals("0:04", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());
    click(R.id.stop);
    AppTestSupport.waitUntil(() -> player().isStopped(), 5000);
  }

  @Test
  public void shuffleAndRepeatToastAndPersist() throws Exception
  {
    click(R.id.indicator_shuffle);
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    // The shuffle choice is written as SHUFFLE under PLAYLIST_MODE in the preferences file named
    // after AudioActivity.
    assertEquals("SHUFFLE", activity.getSharedPreferences("com.prilato.TheChainsmokers.CloserftHalsey.AudioActivity", 0).getString("PLAYLIST_MODE", null));
  }

  @Test
  public void playlistIsBuiltFromItsArraysAndReloadsThroughItsManager() throws Exception
  {
    Playlist built = player().getPlaylist();
    // Row 0 is an asset, row 1 a downloadable file and row 3 a live stream, as the class comment
    // lists.
    assertTrue(built.getItem(0).isAsset());
    assertTrue(built.getItem(1).isDownloadable());
    assertTrue(built.getItem(3).type.isLive());
    // the manager answers on the screen's own prefix: a saved list comes back as PLAYLIST_LOADED
    Audio562043_PlaylistManager.setCurrentPlaylist(built);
    activity.startService(new Intent(Audio562043_PlaylistManager.ACTION_SAVE, null, activity, Audio562043_PlaylistManager.class)
      .putExtra(Audio562043_PlaylistManager.EXTRA_FILENAME, "Audio562043_playlist.json"));
    activity.startService(Audio562043_PlaylistManager.createLoadIntent(activity, "Audio562043_playlist.json"));
    // A different object that isSameAs the original proves the player swapped in a list loaded
    // from the file with equal contents.
    AppTestSupport.waitUntil(() -> player().getPlaylist() != built && player().getPlaylist().isSameAs(built), 5000);
    assertEquals(6, player().getPlaylist().size());
  }

  @Test
  public void sharesTheTrackAndWhatIsPlaying() throws Exception
  {
    // Group 4 on row 1 shares that row, and the text carries its title and stub-server URL.
    select(4, 1);
    assertEquals(activity.getString(R.string.listening_to, "Song Two http://localhost:18562/media/song2.wav"), sent().getStringExtra(Intent.EXTRA_TEXT));
    AppTestSupport.waitUntil(() -> player().isPlaying(), 5000);
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals(activity.getString(R.string.listening_to, player().getNowPlayingText()), sent().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void trackInfoShowsStreamStatsAndFileTags() throws Exception
  {
    // Group 6 asks for track info. Row 3 is live radio1, so the stream status text must begin with
    // the online status string.
    select(6, 3);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertTrue(activity.trackInfoShoutcast, activity.trackInfoShoutcast.startsWith(activity.getString(R.string.metadata_status_online)));
    // Reset so that the next wait sees the second dialog instead of the first.
    activity.showingTrackInfo = false;
    // Registers an artist tag for row 1's URI with the shadow retriever, so the dialog reads "Stub
    // Artist" from the file's tags.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(player().getPlaylist().getTrackUri(1)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
    select(6, 1);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    assertEquals("Song Two", activity.trackInfoTitle);
    assertEquals("A remote file", activity.trackInfoDescription);
    assertEquals("Stub Artist", activity.trackInfoArtist);
    assertNull(activity.trackInfoItem);
  }

  @Test
  public void downRadioIsRememberedAsBad() throws Exception
  {
    select(6, 4);
    AppTestSupport.waitUntil(() -> activity.showingTrackInfo, 10000);
    // Row 4 is the radio that is down. Its URL is kept in lastBadHtml and the stream status stays
    // empty.
    assertEquals("http://localhost:18562/live/radio3", activity.lastBadHtml);
    assertEquals("", activity.trackInfoShoutcast);
  }

  @Test
  public void setsANotificationSoundAfterWriteSettingsIsGranted() throws Exception
  {
    SetRingtoneServiceTest.MediaStoreStandIn.install();
    // Storage is mounted and WRITE_EXTERNAL_STORAGE is granted, but the WRITE_SETTINGS app-op is
    // errored, so the screen must ask before setting a sound.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    select(2, 0);
    // not granted yet: the screen asks, then opens the system screen for its own package
    ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    // The op is allowed first and then the result is delivered, so the screen retries and sets the
    // notification sound for row 0.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    AppTestSupport.waitUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null, 10000);
    // Row 3 is a live stream, which the screen refuses with a toast naming the notification sound.
    select(2, 3);
    assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void remoteRowsOfferDownloadsAndLiveRowsDoNot() throws Exception
  {
    // Group 12 (download) must appear on remote row 1 but not on live row 3 or asset row 0.
    assertTrue(groups(1).contains(12));
    assertFalse(groups(3).contains(12));
    assertFalse(groups(0).contains(12));
  }

  @Test
  public void downloadRestartAndDelete() throws Exception
  {
    String uri = player().getPlaylist().getTrackUri(1);
    select(12, 1);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(uri).downloaded, 15000);
    // The path is built from the cache item's fileName, so the check looks at the file the cache
    // itself manages.
    File file = new File(cache().getCachedFilePath(cache().getCacheItem(uri).fileName));
    assertTrue(file.exists());
    AppTestSupport.waitUntil(() -> activity.getString(R.string.row_status_downloaded).equals(rowStatus(1)), 5000);
    // Once downloaded, row 1 must offer group 19, used just below to delete the file.
    assertTrue(groups(1).contains(19));
    // Group 18 restarts the download, after which the item's size must read 0.
    select(18, 1);
    assertEquals(0, cache().getCacheItem(uri).size);
    select(19, 1);
    AppTestSupport.waitUntil(() -> !file.exists(), 5000);
  }

  @Test
  public void downloadAndPlayStartsOnceTheFileLands() throws Exception
  {
    String uri = player().getPlaylist().getTrackUri(1);
    // Group 11 downloads and then plays. The wait needs the download, index 1 and playback all
    // true together.
    select(11, 1);
    AppTestSupport.waitUntil(() -> cache().getCacheItem(uri).downloaded && player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying(), 15000);
  }

  @Test
  public void cancelARunningDownload() throws Exception
  {
    String uri = player().getPlaylist().getTrackUri(2);
    select(12, 2);
    // the downloader takes a cancel once it has started on this uri
    AppTestSupport.waitUntil(() -> cache().getCacheItem(uri).status == CacheItem.CacheItemStatus.DOWNLOADING && groups(2).contains(13), 10000);
    select(13, 2);
    // After the cancel the file must not count as downloaded, and the download entry must return.
    AppTestSupport.waitUntil(() -> !cache().getCacheItem(uri).downloaded && groups(2).contains(12), 10000);
  }

  @Test
  public void unreadableFileToastsTheFailureAndNoItemShowsAnEmptyDialog() throws Exception
  {
    // Makes metadata extraction throw for row 5's URI, so the track-info request fails and shows
    // the unable_to_get_track_info toast.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(player().getPlaylist().getTrackUri(5)), new IllegalArgumentException("500"));
    select(6, 5);
    AppTestSupport.waitUntil(() -> activity.trackInfoItem == null, 10000);
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.showingTrackInfo);
    // Asking for dialog 3 with no track item must still show the dialog, which sets
    // showingTrackInfo.
    activity.showDialog(3);
    AppTestSupport.idle();
    assertTrue(activity.showingTrackInfo);
  }

  /** The status line the row shows now. */
  private String rowStatus(int row)
  {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Layout is needed so that findViewHolderForAdapterPosition has a bound row to return.
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    return ((TextView)list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status)).getText().toString();
  }

  /** The groups the row's context menu offers. */
  private List<Integer> groups(int row)
  {
    List<Integer> groups = new ArrayList<>();
    // AppTestSupport builds the row's context menu. Every item's group id is collected in menu
    // order, duplicates included.
    ContextMenu menu = AppTestSupport.contextMenu(activity, row);
    for (int i = 0; i < menu.size(); i++)
    {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }
}
