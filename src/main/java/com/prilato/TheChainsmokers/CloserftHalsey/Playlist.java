package com.prilato.TheChainsmokers.CloserftHalsey;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current index and the shuffle and repeat modes.
 * Lists are made by {@link PlaylistBuilder} (from the four track arrays of a screen) or read back by
 * {@link PlaylistFile}. Bundled tracks live in the assets under {@link #folder}.
 */
public class Playlist
{
  public enum ShuffleMode
  {
    SEQUENTIAL,
    SHUFFLE
  }

  public enum RepeatMode
  {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum LoadMode
  {
    AUTOMATIC
  }

  /**
   * MANUAL is a user's next; AUTOMATIC is the step at a track's end, which follows the repeat mode.
   */
  public enum Advance
  {
    MANUAL,
    AUTOMATIC
  }

  private static final String TAG = "Playlist";

  /** The type string of an expandable entry: its file is the URL of an M3U list. */
  static final String TYPE_PLAYLIST = "playlist";

  public String id;
  public String name;
  /** Asset folder of the bundled tracks: an asset uri u opens as folder + "/" + u. Never null. */
  public String folder = "";
  /** Class name of the screen that owns the list; null for lists the managers build. */
  public String ownerClassName;
  public String description;
  public String author;
  public String artwork;
  public String category;
  public String source;
  public String version;
  public String options;
  public String extras;
  public String artist;
  public String album;
  public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public volatile RepeatMode repeatMode = RepeatMode.OFF;
  public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex;

  Playlist(List<AudioItem> items)
  {
    this.items = new ArrayList<AudioItem>(items);
    this.currentIndex = this.items.isEmpty() ? -1 : 0;
  }

  /**
   * @return true when the track arrays hold an expandable entry, so the list must come from the
   *         screen's PlaylistManager. The types array comes first.
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId)
  {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    for (int i = 0; i < types.length && i < files.length; i++)
    {
      if (TYPE_PLAYLIST.equals(types[i]) && files[i] != null && files[i].length() > 0)
        return true;
    }
    return false;
  }

  /**
   * Called before a list is synchronised with the service's. Lists keep no shared state, so there
   * is nothing to reset.
   */
  public static void reset()
  {
  }

  public synchronized int size()
  {
    return this.items.size();
  }

  public synchronized boolean isValidIndex(int index)
  {
    return index >= 0 && index < this.items.size();
  }

  /**
   * @return The item at index, or null when index is out of range.
   */
  public synchronized AudioItem getItem(int index)
  {
    return isValidIndex(index) ? this.items.get(index) : null;
  }

  /**
   * @return The uri of the item at index, or null when index is out of range.
   */
  public synchronized String getTrackUri(int index)
  {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * @return The current index, -1 for an empty list.
   */
  public synchronized int getCurrentIndex()
  {
    return this.currentIndex;
  }

  public synchronized AudioItem getCurrentItem()
  {
    return getItem(this.currentIndex);
  }

  /**
   * Makes index current; an index out of range is ignored.
   */
  public synchronized void setCurrentIndex(int index)
  {
    if (isValidIndex(index))
      this.currentIndex = index;
  }

  public synchronized boolean isCurrentIndex(int index)
  {
    return isValidIndex(index) && index == this.currentIndex;
  }

  /**
   * @return The index of this very item object, or -1.
   */
  public synchronized int indexOf(AudioItem item)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      if (this.items.get(i) == item)
        return i;
    }
    return -1;
  }

  /**
   * @return The index of the first item with this uri, or -1.
   */
  public synchronized int indexOfUri(String uri)
  {
    for (int i = 0; uri != null && i < this.items.size(); i++)
    {
      if (uri.equals(this.items.get(i).uri))
        return i;
    }
    return -1;
  }

  /**
   * Steps to the next track. MANUAL always moves on and wraps from the last track to the first.
   * AUTOMATIC follows the repeat mode: ONE_TRACK stays on the current track, ALL_TRACKS wraps, and
   * OFF stops at the last track.
   *
   * @return false when there is no track to go on with (empty list, or AUTOMATIC with repeat OFF at
   *         the last track); the index is then unchanged.
   */
  public synchronized boolean next(Advance advance)
  {
    int count = this.items.size();
    if (count == 0)
      return false;
    if (advance == Advance.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK)
      return true;
    if (this.currentIndex + 1 < count)
    {
      this.currentIndex++;
      return true;
    }
    if (advance == Advance.AUTOMATIC && this.repeatMode == RepeatMode.OFF)
      return false;
    this.currentIndex = 0;
    return true;
  }

  /**
   * Steps back one track, wrapping from the first to the last.
   *
   * @return false for an empty list.
   */
  public synchronized boolean previous()
  {
    int count = this.items.size();
    if (count == 0)
      return false;
    this.currentIndex = this.currentIndex > 0 ? this.currentIndex - 1 : count - 1;
    return true;
  }

  /**
   * Puts the items in a random order. The current item stays current at its new index. Setting
   * SEQUENTIAL later does not restore the old order.
   */
  public synchronized void shuffle()
  {
    AudioItem current = getCurrentItem();
    Collections.shuffle(this.items);
    if (current != null)
      this.currentIndex = indexOf(current);
  }

  /**
   * @return true when other is the same playlist (the same id), possibly another instance.
   */
  public boolean isSameAs(Playlist other)
  {
    return other != null && this.id != null && this.id.equals(other.id);
  }

  /**
   * @return true when o is this very instance.
   */
  public boolean matches(Object o)
  {
    return this == o;
  }

  /**
   * @return true when other is this list, or holds the same uris in the same order.
   */
  public boolean hasSameOrder(Playlist other)
  {
    if (other == this)
      return true;
    if (other == null)
      return false;
    List<AudioItem> mine = copyItems();
    List<AudioItem> theirs = other.copyItems();
    if (mine.size() != theirs.size())
      return false;
    for (int i = 0; i < mine.size(); i++)
    {
      String uri = mine.get(i).uri;
      if (uri == null ? theirs.get(i).uri != null : !uri.equals(theirs.get(i).uri))
        return false;
    }
    return true;
  }

  private synchronized List<AudioItem> copyItems()
  {
    return new ArrayList<AudioItem>(this.items);
  }

  /**
   * Reads the entries of an M3U list. "#EXTINF:seconds,title" names the next entry; an entry with
   * a negative length (-1) is a live stream, any other a remote file.
   */
  static List<AudioItem> parseM3u(Reader in, String description) throws IOException
  {
    List<AudioItem> result = new ArrayList<AudioItem>();
    BufferedReader reader = new BufferedReader(in);
    String title = null;
    boolean live = false;
    String line;
    while ((line = reader.readLine()) != null)
    {
      line = line.trim();
      if (line.startsWith("\uFEFF"))
        line = line.substring(1);
      if (line.startsWith("#EXTINF:"))
      {
        String info = line.substring("#EXTINF:".length());
        int comma = info.indexOf(',');
        String length = (comma >= 0 ? info.substring(0, comma) : info).trim();
        int space = length.indexOf(' ');
        if (space >= 0)
          length = length.substring(0, space);
        try
        {
          live = Double.parseDouble(length) < 0;
        }
        catch (NumberFormatException e)
        {
          live = false;
        }
        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
      }
      else if (line.length() > 0 && !line.startsWith("#"))
      {
        String itemTitle = title != null && title.length() > 0 ? title : line;
        result.add(new AudioItem(itemTitle, description, line, live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE));
        title = null;
        live = false;
      }
    }
    return result;
  }

  /**
   * Builds a {@link Playlist} from track arrays (files, titles, descriptions, types). Entries of
   * type "playlist" are expanded by {@link #build()}, which fetches their M3U list, so a builder
   * holding one must run off the main thread. {@link #cancel()} may come from another thread.
   */
  public static class PlaylistBuilder
  {
    public String id;
    /** The literal "AudioNN/playlist_k"; also the list's asset folder. */
    public String name;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String source;
    public String version;
    public String options;
    public String extras;
    public String artist;
    public String album;

    /** file, title, description, type of each entry, in order. */
    private final List<String[]> entries = new ArrayList<String[]>();
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    public PlaylistBuilder(Context context)
    {
    }

    public PlaylistBuilder(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    /**
     * Adds the tracks of four equally long string-array resources.
     */
    public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
          res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    /**
     * Adds one track per index of the four arrays.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      for (int i = 0; i < files.length; i++)
      {
        this.entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
      }
      return this;
    }

    /**
     * @return The list, with each "playlist" entry replaced by the entries of its M3U list; null
     *         when a list cannot be fetched or the build was cancelled.
     */
    public Playlist build()
    {
      this.started = true;
      this.running = true;
      try
      {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String[] entry : this.entries)
        {
          if (this.cancelled)
            return null;
          if (TYPE_PLAYLIST.equals(entry[3]))
            items.addAll(fetchList(entry[0], entry[2]));
          else
            items.add(new AudioItem(entry[1], entry[2], entry[0], AudioItem.Type.fromResName(entry[3])));
        }
        if (this.cancelled)
          return null;
        Playlist playlist = new Playlist(items);
        playlist.name = this.name != null ? this.name : this.id;
        playlist.id = this.id != null ? this.id : playlist.name;
        playlist.folder = playlist.name != null ? playlist.name : "";
        playlist.ownerClassName = this.ownerClassName;
        playlist.shuffleMode = this.shuffleMode;
        playlist.repeatMode = this.repeatMode;
        playlist.description = this.description;
        playlist.author = this.author;
        playlist.artwork = this.artwork;
        playlist.category = this.category;
        playlist.source = this.source;
        playlist.version = this.version;
        playlist.options = this.options;
        playlist.extras = this.extras;
        playlist.artist = this.artist;
        playlist.album = this.album;
        return playlist;
      }
      catch (IOException e)
      {
        if (!this.cancelled)
          Log.w(TAG, "Unable to expand playlist " + this.name, e);
        return null;
      }
      finally
      {
        this.running = false;
      }
    }

    private List<AudioItem> fetchList(String url, String description) throws IOException
    {
      HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
      this.connection = conn;
      try
      {
        if (this.cancelled)
          throw new IOException("Cancelled");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        int code = conn.getResponseCode();
        if (code < 200 || code > 299)
          throw new IOException("HTTP " + code + " for " + url);
        InputStream in = conn.getInputStream();
        try
        {
          return parseM3u(new InputStreamReader(in, "UTF-8"), description);
        }
        finally
        {
          in.close();
        }
      }
      finally
      {
        this.connection = null;
        conn.disconnect();
      }
    }

    /**
     * Stops the build; safe from any thread. A running fetch is disconnected.
     */
    public void cancel()
    {
      this.cancelled = true;
      HttpURLConnection conn = this.connection;
      if (conn != null)
        conn.disconnect();
    }

    public boolean isCancelled()
    {
      return this.cancelled;
    }

    /**
     * @return true while the builder has not yet started building (and is not cancelled).
     */
    public boolean isPending()
    {
      return !this.started && !this.cancelled;
    }

    public boolean isRunning()
    {
      return this.running;
    }
  }

  /**
   * A playlist saved as JSON in the app's files, with the time it was written ({@link #timestamp}).
   * A read or write is aborted by setting {@link #abortReason} from another thread.
   */
  public static class PlaylistFile
  {
    public enum AbortReason
    {
      CANCELLED
    }

    public volatile AbortReason abortReason;
    /** Milliseconds since the epoch at which the file was written. */
    public long timestamp;

    private Playlist playlist;
    private volatile boolean reading;
    private volatile boolean writing;
    private volatile boolean failed;

    public PlaylistFile()
    {
    }

    public PlaylistFile(Playlist playlist)
    {
      this.playlist = playlist;
    }

    public boolean isCancelled()
    {
      return this.abortReason == AbortReason.CANCELLED;
    }

    /**
     * @return true when the last read or write ended in an error.
     */
    public boolean hasFailed()
    {
      return this.failed;
    }

    public boolean isReading()
    {
      return this.reading;
    }

    public boolean isWriting()
    {
      return this.writing;
    }

    /**
     * Reads the file; on cancel it returns with nothing read.
     *
     * @throws java.io.FileNotFoundException when the file does not exist.
     * @throws IOException when it cannot be read or is not a playlist file.
     */
    public void read(Context context, String filename) throws IOException
    {
      this.reading = true;
      this.failed = true;
      try
      {
        StringBuilder text = new StringBuilder();
        Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try
        {
          char[] buffer = new char[4096];
          int count;
          while ((count = in.read(buffer)) != -1)
          {
            if (isCancelled())
              break;
            text.append(buffer, 0, count);
          }
        }
        finally
        {
          in.close();
        }
        if (!isCancelled())
        {
          JSONObject json = new JSONObject(text.toString());
          Playlist loaded = fromJson(json);
          this.timestamp = json.getLong("timestamp");
          this.playlist = loaded;
        }
        this.failed = false;
      }
      catch (JSONException | IllegalArgumentException e)
      {
        throw new IOException("Not a playlist file: " + filename, e);
      }
      finally
      {
        this.reading = false;
      }
    }

    /**
     * Writes the playlist and sets {@link #timestamp} to now.
     *
     * @throws IOException when it cannot be written or the write was cancelled.
     */
    public void write(Context context, String filename) throws IOException
    {
      this.writing = true;
      this.failed = true;
      try
      {
        if (this.playlist == null)
          throw new IOException("No playlist to write");
        long now = System.currentTimeMillis();
        byte[] data = toJson(this.playlist, now).toString().getBytes("UTF-8");
        if (isCancelled())
          throw new IOException("Cancelled writing " + filename);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
          out.write(data);
        }
        finally
        {
          out.close();
        }
        this.timestamp = now;
        this.failed = false;
      }
      catch (JSONException e)
      {
        throw new IOException("Unable to write " + filename, e);
      }
      finally
      {
        this.writing = false;
      }
    }

    /**
     * @return The playlist read (or given), or null.
     */
    public Playlist toPlaylist(Context context)
    {
      return this.playlist;
    }

    private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
    {
      JSONObject json = new JSONObject();
      json.put("timestamp", timestamp);
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("folder", playlist.folder);
      json.put("ownerClassName", playlist.ownerClassName);
      json.put("shuffleMode", playlist.shuffleMode.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("currentIndex", playlist.getCurrentIndex());
      json.put("description", playlist.description);
      json.put("author", playlist.author);
      json.put("artwork", playlist.artwork);
      json.put("category", playlist.category);
      json.put("source", playlist.source);
      json.put("version", playlist.version);
      json.put("options", playlist.options);
      json.put("extras", playlist.extras);
      json.put("artist", playlist.artist);
      json.put("album", playlist.album);
      JSONArray items = new JSONArray();
      for (AudioItem item : playlist.copyItems())
      {
        JSONObject entry = new JSONObject();
        entry.put("type", item.type.resName);
        entry.put("uri", item.uri);
        entry.put("title", item.title);
        entry.put("description", item.description);
        entry.put("artist", item.artist);
        entry.put("album", item.album);
        entry.put("year", item.year);
        items.put(entry);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
      JSONArray array = json.getJSONArray("items");
      List<AudioItem> items = new ArrayList<AudioItem>();
      for (int i = 0; i < array.length(); i++)
      {
        JSONObject entry = array.getJSONObject(i);
        AudioItem item = new AudioItem(text(entry, "title"), text(entry, "description"), text(entry, "uri"),
            AudioItem.Type.fromResName(entry.getString("type")));
        item.artist = text(entry, "artist");
        item.album = text(entry, "album");
        item.year = text(entry, "year");
        items.add(item);
      }
      Playlist playlist = new Playlist(items);
      playlist.id = text(json, "id");
      playlist.name = text(json, "name");
      String folder = text(json, "folder");
      playlist.folder = folder != null ? folder : "";
      playlist.ownerClassName = text(json, "ownerClassName");
      playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      playlist.setCurrentIndex(json.optInt("currentIndex", 0));
      playlist.description = text(json, "description");
      playlist.author = text(json, "author");
      playlist.artwork = text(json, "artwork");
      playlist.category = text(json, "category");
      playlist.source = text(json, "source");
      playlist.version = text(json, "version");
      playlist.options = text(json, "options");
      playlist.extras = text(json, "extras");
      playlist.artist = text(json, "artist");
      playlist.album = text(json, "album");
      return playlist;
    }

    private static String text(JSONObject json, String key) throws JSONException
    {
      return json.isNull(key) ? null : json.getString(key);
    }
  }
}
