/*
 * Validates the request, opens the sound as a stream (a bundled asset, or openRemote for a remote
 * file), lets store copy it into shared storage and register it with MediaStore, then makes the
 * returned content URI the system default for the requested type. The stream is opened by
 * onHandleIntent and closed there after store returns or throws, so store and copy never close it.
 * Every exit sends exactly one local broadcast carrying the requested type.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, as in
 * RingtoneManager). The track (a bundled asset under AUDIO_FOLDER, or a remote file, read from the
 * shared cache when downloaded there) is copied into the shared storage folder of its type, added
 * to MediaStore marked for that type and made the system default. The outcome is broadcast locally:
 * RINGTONE_SET or ERROR. The screens have already checked storage, permissions, write-settings
 * access and telephony.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * Extra keys and result actions share this prefix so they cannot collide with other apps' intent
   * extras or local actions.
   */
  private static final String PREFIX = "com.prilato.TheChainsmokers.CloserftHalsey.SetRingtoneService.";
  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
  static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String ACTION_ERROR = PREFIX + "ERROR";

  /** The cache every screen selects (AudioCacheService.selectCache). */
  private static final String SHARED_CACHE = "audio_cache.dat";

  public SetRingtoneService()
  {
    // IntentService runs each intent on one worker thread, one at a time, so the network and disk
    // work below stays off the main thread.
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    AudioItem item = intent != null ? (AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
    // A missing extra reads as 0, which is none of the three accepted types, so such an intent
    // ends in ERROR carrying type 0.
    int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
    boolean soundType = (type == RingtoneManager.TYPE_RINGTONE) || (type == RingtoneManager.TYPE_NOTIFICATION) || (type == RingtoneManager.TYPE_ALARM);
    // Live items are refused along with missing or empty URIs, before any stream is opened.
    if ((item == null) || (item.uri == null) || (item.uri.length() == 0) || (!soundType) || (item.type.isLive()))
    {
      sendResult(ACTION_ERROR, type);
      return;
    }

    Uri sound;
    try
    {
      InputStream in;
      if (item.isAsset())
      {
        // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a null or empty
        // folder uses the uri alone.
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        try
        {
          in = getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        catch (FileNotFoundException e)
        {
          // A missing asset ends the request with ERROR. Other IOExceptions from open fall through
          // to the outer catch with the same result.
          sendResult(ACTION_ERROR, type);
          return;
        }
      }
      else
      {
        in = openRemote(item.uri);
      }
      try
      {
        sound = store(in, item, type);
      }
      finally
      {
        // Closed whether store succeeded or threw, because store only reads from the stream.
        in.close();
      }
    }
    catch (IOException | RuntimeException e)
    {
      sendResult(ACTION_ERROR, type);
      return;
    }

    // Reached only when store returned a URI, so the default is never pointed at a failed copy.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    sendResult(ACTION_RINGTONE_SET, type);
  }

  /** The downloaded copy in the shared cache when there is one, else the file from its URL. */
  private static InputStream openRemote(String uri) throws IOException
  {
    // The cached copy is used only when the cache reports the entry ready and the file still
    // exists on disk. Otherwise the sound is fetched again over HTTP.
    AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
    if ((cache != null) && (cache.isReady(uri)))
    {
      String path = cache.getFilePath(uri);
      if ((path != null) && (new File(path).isFile()))
      {
        return new FileInputStream(path);
      }
    }
    HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
    int code = connection.getResponseCode();
    // Only 200 to 299 count as success; for example 304 or 404 disconnects and throws, which
    // onHandleIntent turns into ERROR.
    if ((code < 200) || (code > 299))
    {
      connection.disconnect();
      throw new IOException("HTTP " + code + " for " + uri);
    }
    return connection.getInputStream();
  }

  /** Copies the sound into the shared folder of its type and adds it to MediaStore. */
  private Uri store(InputStream in, AudioItem item, int type) throws IOException
  {
    String fileName = getFileName(item.uri);
    // The type has already been checked to be one of three values, so the last branch means alarm.
    String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
      : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;

    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : fileName);
    String mimeType = getMimeType(fileName);
    if (mimeType != null)
    {
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    }
    if (item.artist != null)
    {
      values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
    }
    // Exactly one of the three flags is true, the one matching the requested type. IS_MUSIC is set
    // false.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

    ContentResolver resolver = getContentResolver();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      // Scoped storage: MediaStore places the file and hides it until it is written.
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
      // The row stays pending while the bytes are written and is cleared at the end.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
      if (uri == null)
      {
        throw new IOException("MediaStore refused " + fileName);
      }
      try
      {
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null)
        {
          throw new IOException("no output for " + uri);
        }
        try
        {
          copy(in, out);
        }
        finally
        {
          out.close();
        }
      }
      catch (IOException | RuntimeException e)
      {
        // Removes the pending row so a failed copy leaves no half-written entry, then rethrows so
        // the caller reports ERROR.
        resolver.delete(uri, null, null);
        throw e;
      }
      ContentValues written = new ContentValues();
      written.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing IS_PENDING only after the copy makes the file visible once it is complete.
      resolver.update(uri, written, null, null);
      return uri;
    }

    File folder = Environment.getExternalStoragePublicDirectory(directory);
    if ((!folder.isDirectory()) && (!folder.mkdirs()))
    {
      throw new IOException("can't create " + folder);
    }
    File file = new File(folder, fileName);
    // Avoids overwriting an existing file: "song.mp3" becomes "song-1.mp3", then "song-2.mp3". A
    // name with no dot, or a leading dot like ".mp3", gets the suffix at the end: ".mp3-1".
    for (int i = 1; file.exists(); i++)
    {
      int dot = fileName.lastIndexOf('.');
      file = new File(folder, dot > 0 ? fileName.substring(0, dot) + "-" + i + fileName.substring(dot) : fileName + "-" + i);
    }
    OutputStream out = new FileOutputStream(file);
    try
    {
      copy(in, out);
    }
    catch (IOException e)
    {
      // The stream is closed before deleting so the partial file can be removed; the error is then
      // rethrown.
      out.close();
      file.delete();
      throw e;
    }
    out.close();
    // DATA and SIZE are set after close, so the length is that of the complete file.
    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
    values.put(MediaStore.MediaColumns.SIZE, file.length());
    Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    if (uri == null)
    {
      // If MediaStore refuses the row, the copied file is deleted so it does not linger
      // unregistered.
      file.delete();
      throw new IOException("MediaStore refused " + file);
    }
    return uri;
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    // Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the callers own
    // both.
    byte[] buffer = new byte[8192];
    int count;
    while ((count = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, count);
    }
  }

  /** The last path segment of an asset name or URL (query dropped), or "sound". */
  private static String getFileName(String uri)
  {
    String name = Uri.parse(uri).getLastPathSegment();
    return (name != null) && (name.length() > 0) ? name : "sound";
  }

  private static String getMimeType(String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    // Extension lookup is lower-cased: "Song.MP3" looks up "mp3". Names with no dot skip the map
    // and go straight to the name-based guess, and the result may still be null, in which case
    // store omits MIME_TYPE.
    String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase()) : null;
    return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(fileName);
  }

  private void sendResult(String action, int type)
  {
    Intent result = new Intent(action);
    result.putExtra(EXTRA_RINGTONE_TYPE, type);
    // The result is sent locally, so only receivers registered in this app's process see it.
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
