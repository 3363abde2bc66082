/*
 * Runs SetRingtoneService under Robolectric and checks what it broadcasts. setUp registers a local
 * receiver for the service's two result actions and collects each intent into results. setAsSound
 * starts the service with the item, folder and sound-type extras, waits for one result and returns
 * it. The failure test expects ERROR for an asset that is absent. The success test installs
 * MediaStoreStandIn so the service's insert, write and update land in in-memory rows and temp
 * files, then follows the stored default alarm uri to its row and file.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Setting a sound through SetRingtoneService: a missing asset is an ERROR; a bundled one becomes the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
  /**
   * Shared prefix of every action and extra name the service uses; the test and the service must
   * agree on the full strings built from it.
   */
  private static final String P = "com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.";
  /**
   * Filled on the main looper by the receiver from setUp; setAsSound reads only the first entry,
   * so each test triggers one service run.
   */
  private final List<Intent> results = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    AppTestSupport.resetStatics();
    // Both outcomes are in the filter, so a failed run also arrives as an intent instead of
    // leaving setAsSound waiting until its limit.
    IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
    filter.addAction(P + "ERROR");
    LocalBroadcastManager.getInstance(AppTestSupport.app()).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // The qualified this reaches the test instance, since a plain this here would be the
        // receiver.
        SetRingtoneServiceTest.this.results.add(intent);
      }
    }, filter);
  }

  /** Starts the service the way the screens' setAsSound does, and runs it. */
  private Intent setAsSound(AudioItem item, String folder, int type) throws Exception
  {
    Intent intent = new Intent(AppTestSupport.app(), SetRingtoneService.class);
    intent.putExtra(P + "AUDIO_ITEM", item);
    intent.putExtra(P + "AUDIO_FOLDER", folder);
    intent.putExtra(P + "RINGTONE_TYPE", type);
    AppTestSupport.app().startService(intent);
    // The condition is size() == 1 rather than at least one, so it holds only while exactly one
    // broadcast has arrived.
    AppTestSupport.waitUntil(() -> this.results.size() == 1, 10000);
    return this.results.get(0);
  }

  @Test
  public void missingAssetGivesError() throws Exception
  {
    // missing.wav is not among the app's assets under the folder passed below, so the run is
    // expected to end in ERROR.
    AudioItem item = new AudioItem("Gone", "", "missing.wav", AudioItem.Type.ASSET);
    Intent result = setAsSound(item, "Audio562038/playlist_0", RingtoneManager.TYPE_RINGTONE);

    assertEquals(P + "ERROR", result.getAction());
  }

  @Test
  public void bundledAssetBecomesTheDefaultAlarm() throws Exception
  {
    // Installed before the service starts so its MediaStore writes reach this provider;
    // Robolectric would otherwise have none for that authority.
    MediaStoreStandIn media = MediaStoreStandIn.install();
    AudioItem item = new AudioItem("Tone", "", "tone.wav", AudioItem.Type.ASSET);
    Intent result = setAsSound(item, "Audio562038/playlist_0", RingtoneManager.TYPE_ALARM);

    assertEquals(P + "RINGTONE_SET", result.getAction());
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(AppTestSupport.app(), RingtoneManager.TYPE_ALARM);
    assertNotNull(alarm);
    // The default uri ends in the id the provider handed out, e.g. "1" for the first insert, which
    // keys both rows and files.
    ContentValues entry = media.rows.get(alarm.getLastPathSegment());
    assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    assertEquals("Alarms/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // Expects the pending flag to read 0 once the service is done; update merges later values into
    // the row stored at insert.
    assertEquals(0, (int)entry.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    // The asset path is the folder passed to the service, a slash, then the item's file name.
    try (InputStream asset = AppTestSupport.app().getAssets().open("Audio562038/playlist_0/tone.wav"))
    {
      assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.files.get(alarm.getLastPathSegment()).toPath()));
    }
  }

  /**
   * Robolectric has no MediaProvider: this one keeps rows and files as the system's would, for the
   * authorities "media" and "0@media" (RingtoneManager adds the user id to the uri it stores).
   */
  public static class MediaStoreStandIn extends ContentProvider
  {
    /**
     * Keyed by the id string insert hands out; each entry is a new ContentValues built from the
     * caller's values at insert time.
     */
    final Map<String, ContentValues> rows = new HashMap<>();
    final Map<String, File> files = new HashMap<>();

    /**
     * The same instance answers under both authorities, so reads through the stored default uri
     * find the rows written through the plain one.
     */
    static MediaStoreStandIn install()
    {
      ProviderInfo info = new ProviderInfo();
      info.authority = MediaStore.AUTHORITY;
      MediaStoreStandIn provider = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
      ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, provider);
      return provider;
    }

    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      // Ids count up from the number of rows: the first insert gets "1", the second "2".
      String id = String.valueOf(this.rows.size() + 1);
      File file;
      try
      {
        // Each row gets its own temp file; when it cannot be created insert returns null and no
        // row is kept.
        file = File.createTempFile("media", ".wav");
      }
      catch (IOException e)
      {
        return null;
      }
      this.files.put(id, file);
      this.rows.put(id, new ContentValues(values));
      // The row uri is the uri inserted into plus "/" and the id.
      Uri row = Uri.withAppendedPath(uri, id);
      // Writes reach the file as with the system's provider (a real ParcelFileDescriptor can't be
      // closed on this JVM without --add-opens java.base/java.io).
      shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () ->
      {
        try
        {
          // A new stream is opened on each request; FileOutputStream truncates, so every open
          // starts the file from empty.
          return new FileOutputStream(file);
        }
        catch (FileNotFoundException e)
        {
          throw new UncheckedIOException(e);
        }
      });
      return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
      // Rows are found by the last path segment only, so a uri under either authority reaches the
      // same row.
      ContentValues row = this.rows.get(uri.getLastPathSegment());
      if (row == null)
      {
        return 0;
      }
      // putAll overwrites the keys present in values and keeps the others.
      row.putAll(values);
      return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
      // Returns 1 when a row was removed, 0 for an unknown id; the row's file stays in files.
      return this.rows.remove(uri.getLastPathSegment()) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri)
    {
      ContentValues row = this.rows.get(uri.getLastPathSegment());
      return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
      // No cursor is returned; the tests read the maps directly.
      return null;
    }
  }
}
