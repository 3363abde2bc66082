/*
 * Tests the track-info lookups of Audio562038 from its launcher start, with ManagedDialogs routing
 * showDialog, dismissDialog and removeDialog to Activity's own code. trackInfo fills a row's
 * context menu through onCreateTrackContextMenu, selects the group-6 item for that row and reports
 * whether pendingTask was set; infoDialog waits for a showing support AlertDialog and text reads
 * one of its fields, null when hidden. The tests cover station figures read from a properties
 * file, a failing status page kept in lastHtml even across recreate, file rows, artist and year
 * from an edited saved playlist, cancelling through the progress dialog, and recreate keeping the
 * dialog content.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The track-info jobs of Audio562038 from its launcher start, against the stub server. Rows once the list is expanded:
 * 0 asset, 1 remote, 3 live radio1 (online), 4 live radio3 (its status page is a plain HTML page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoJobsTest.ManagedDialogs.class)
public class TrackInfoJobsTest
{
  /**
   * Robolectric's ShadowActivity keeps its own dialog map: onPrepareDialog only when a dialog is made, removeDialog
   * without dismissing, nothing saved for a restart. The screens rest on Android's own managed dialogs, so run those.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity
  {
    @ForType(Activity.class)
    interface Real
    {
      @Direct
      boolean showDialog(int id, Bundle args);

      @Direct
      void dismissDialog(int id);

      @Direct
      void removeDialog(int id);
    }

    /**
     * The one-argument form goes to the two-argument one with null args, as Activity's own does.
     */
    @Override
    @Implementation
    protected void showDialog(int id)
    {
      reflector(Real.class, realActivity).showDialog(id, null);
    }

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
      // Returns whether Activity's code showed the dialog.
      return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id)
    {
      reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id)
    {
      reflector(Real.class, realActivity).removeDialog(id);
    }
  }

  /**
   * Status page of row 4; after that row's failed lookup lastHtml is expected to equal it.
   */
  private static final String RADIO3 = "http://localhost:18562/live/radio3";

  private ActivityController<Audio562038> controller;
  private Audio562038 activity;

  private void start() throws Exception
  {
    // The controller is kept so tests can pause, destroy or recreate the same activity.
    controller = AppTestSupport.launch(Audio562038.class);
    activity = controller.get();
    // Row indexes are only valid once the list is fully expanded.
    expanded();
  }

  private void expanded() throws Exception
  {
    AppTestSupport.waitUntil(() -> {
      RecyclerView list = activity.findViewById(R.id.recycler);
      // The list counts 8 rows once expanded; waitUntil gives it up to 15000.
      return list.getAdapter() != null && list.getAdapter().getItemCount() == 8;
    }, 15000);
  }

  /** Builds the row's context menu (the adapter's long-press hook), picks "track info" (group 6); true when a lookup started. */
  private boolean trackInfo(int row)
  {
    // Filled directly, the way the adapter's long-press hook fills it, without any view being
    // pressed.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onCreateTrackContextMenu(menu, row);
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      // Items carry the row as id and the action as group, so both must match to pick this row's
      // track-info entry.
      if (item.getGroupId() == 6 && item.getItemId() == row)
      {
        activity.onContextItemSelected(item);
        // A non-null pendingTask means a lookup started; null means the dialog opened straight
        // away without one.
        return activity.pendingTask != null;
      }
    }
    // Fails the test when the menu for that row has no track-info entry at all.
    throw new AssertionError("no track info entry on row " + row);
  }

  /** The track-info dialog (2) once it is on screen. */
  private Dialog infoDialog() throws Exception
  {
    // ProgressDialog does not extend the support AlertDialog, so the progress dialog shown during
    // a lookup never satisfies this wait.
    AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 10000);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id)
  {
    TextView view = dialog.findViewById(id);
    // Hidden fields read as null, so asserts can tell a field that is not shown from one that is
    // empty.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  private static int infoDialogsShown()
  {
    int shown = 0;
    for (Dialog dialog : ShadowDialog.getShownDialogs())
    {
      // Counts only support AlertDialogs among all dialogs ever shown, leaving progress dialogs
      // out.
      shown += dialog instanceof AlertDialog ? 1 : 0;
    }
    return shown;
  }

  @Test
  public void liveStreamShowsTheStationFiguresAsTheServerReportsThem() throws Exception
  {
    start();
    Properties radio1 = new Properties();
    try (Reader in = new FileReader("stubs/media/live/radio1.properties"))
    {
      radio1.load(in);
    }
    // The expected figures come from the same properties file; peak is expected as the larger of
    // listeners and peak, e.g. listeners 12 and peak 10 give 12.
    int listeners = Integer.parseInt(radio1.getProperty("listeners"));
    assertTrue(trackInfo(3));
    Dialog dialog = infoDialog();
    // Station name, a blank line, then the current song.
    assertEquals("Radio One\n\n" + radio1.getProperty("song"), text(dialog, R.id.title_text));
    assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
      + activity.getString(R.string.metadata_current_listeners, listeners, Integer.parseInt(radio1.getProperty("unique"))) + "\n"
      + activity.getString(R.string.metadata_peak_listeners, Math.max(listeners, Integer.parseInt(radio1.getProperty("peak")))) + "\n"
      + activity.getString(R.string.metadata_max_listeners, Integer.parseInt(radio1.getProperty("max"))) + "\n"
      + activity.getString(R.string.metadata_bitrate, Integer.parseInt(radio1.getProperty("bitrate"))), text(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", text(dialog, R.id.description_text));
  }

  @Test
  public void serverDownStillOpensTheDialogAndTheBadPageIsNotLookedUpAgain() throws Exception
  {
    start();
    assertTrue(trackInfo(4));
    Dialog dialog = infoDialog();
    AppTestSupport.idle();
    // Exactly one info dialog even after idling, so no late result opened a second one.
    assertEquals(1, infoDialogsShown());
    assertEquals("Radio Three", text(dialog, R.id.title_text));
    assertEquals("A live stream whose server is down", text(dialog, R.id.description_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    // The failed page's address is recorded, which is what makes the next try skip the lookup.
    assertEquals(RADIO3, activity.lastHtml);
    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();

    // the second try opens the dialog at once, without a lookup
    assertFalse(trackInfo(4));
    AppTestSupport.idle();
    // The same dialog object shows again, since managed dialogs are reused per id.
    assertTrue(dialog.isShowing());
    assertEquals(2, infoDialogsShown());
    assertEquals("Radio Three", text(dialog, R.id.title_text));
  }

  @Test
  public void assetAndRemoteFileShowTheTitleAndDescriptionAsScreen38Does() throws Exception
  {
    // 38 passes only a LoadResult on for files, so even a tagged file shows no artist
    ShadowMediaMetadataRetriever.addMetadata("http://localhost:18562/media/song1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
    // The metadata is registered before launch so any retrieval of that address during the test
    // sees it.
    start();
    assertTrue(trackInfo(0));
    Dialog dialog = infoDialog();
    assertEquals("Bundled Tone", text(dialog, R.id.title_text));
    assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
    ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppTestSupport.idle();

    assertTrue(trackInfo(1));
    dialog = infoDialog();
    assertEquals("First Song", text(dialog, R.id.title_text));
    assertEquals("A remote file", text(dialog, R.id.description_text));
    // The artist stays hidden even though metadata for the file carries one.
    assertNull(text(dialog, R.id.artist_text));
    assertNull(text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void theListsArtistAndYearShowInTheDialog() throws Exception
  {
    start();
    File saved = new File(activity.getFilesDir(), "Audio562038_playlist.json");
    // Waits until the screen has written its playlist file before tearing it down.
    AppTestSupport.waitUntil(saved::exists, 5000);
    // The activity is torn down and services started meanwhile are run before the file is read and
    // edited.
    controller.pause().stop().destroy();
    AppTestSupport.runServices();
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    // Inserts artist and year after the first song's title; it depends on the exact serialized
    // form with no spaces, and if that text is absent replace changes nothing and the asserts
    // below fail.
    json = json.replace("\"title\":\"First Song\"", "\"title\":\"First Song\",\"artist\":\"Stub Artist\",\"year\":\"1999\"");
    Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
    // The second launch reads the edited file.
    start();
    assertTrue(trackInfo(1));
    Dialog dialog = infoDialog();
    assertEquals("Stub Artist", text(dialog, R.id.artist_text));
    assertEquals("1999", text(dialog, R.id.year_text));
  }

  @Test
  public void cancellingTheProgressDialogStopsTheLookup() throws Exception
  {
    start();
    // lookups wait in a paused executor, so the cancel comes first for sure
    PausedExecutorService lookups = new PausedExecutorService();
    // Every AsyncTask execution is routed into the paused executor, so nothing runs until runAll.
    ShadowPausedAsyncTask.overrideExecutor(lookups);
    assertTrue(trackInfo(3));
    TrackInfoTaskHolder<?> task = activity.pendingTask;
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    // Cancelling the progress dialog is expected to cancel the task and clear pendingTask.
    progress.cancel();
    AppTestSupport.idle();
    assertTrue(task.isCancelled());
    assertNull(activity.pendingTask);
    assertFalse(progress.isShowing());
    // The queued lookup runs only now; its result must be dropped, so no new dialog appears and
    // trackInfoTitle stays null.
    lookups.runAll();
    AppTestSupport.idle();
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertNull(activity.trackInfoTitle);
  }

  @Test
  public void rotationBringsTheDialogBackWithTheSameContent() throws Exception
  {
    start();
    trackInfo(3);
    Dialog before = infoDialog();
    String title = text(before, R.id.title_text);
    String shoutcast = text(before, R.id.shoutcast_text);
    assertNotNull(shoutcast);
    // recreate destroys and rebuilds the activity; the showing managed dialog comes back through
    // Activity's own save and restore, which the shadow leaves in place.
    controller.recreate();
    activity = controller.get();
    AppTestSupport.idle();
    Dialog after = ShadowDialog.getLatestDialog();
    // A different dialog object, showing, with the same fields as before.
    assertTrue(after != before && after.isShowing());
    assertEquals(title, text(after, R.id.title_text));
    assertEquals(shoutcast, text(after, R.id.shoutcast_text));
    assertEquals("A live stream", text(after, R.id.description_text));
  }

  /** Rule: the bad page survives a restart ("LastBad7Html"); another station is still looked up. */
  @Test
  public void theBadPageIsRememberedAcrossARestart() throws Exception
  {
    start();
    // The return value is ignored; this lookup fails and records the page.
    trackInfo(4);
    infoDialog().cancel();
    AppTestSupport.idle();
    controller.recreate();
    activity = controller.get();
    expanded();
    // The recorded page is still there after the restart.
    assertEquals(RADIO3, activity.lastHtml);
    // No lookup the second time; the dialog opens directly.
    assertFalse(trackInfo(4));
    infoDialog().cancel();
    AppTestSupport.idle();
    // A different station is still looked up after the restart.
    assertTrue(trackInfo(3));
    infoDialog();
  }
}
