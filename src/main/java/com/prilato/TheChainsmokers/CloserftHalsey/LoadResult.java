package com.prilato.TheChainsmokers.CloserftHalsey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures a live station (a Shoutcast v1 server) reports on its 7.html status page:
 * {@code <html><body>cur,status,peak,max,unique,bitrate,song</body></html>}. The song is the rest
 * of the line, so it may hold commas. {@link #empty()} is the one result without figures; the
 * screens tell it apart by identity.
 */
final class LoadResult
{
  private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");
  private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  final int currentListeners;
  final int online;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  final int bitrate;
  private final String songTitle;

  private LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
  {
    this.currentListeners = currentListeners;
    this.online = online;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  static LoadResult empty()
  {
    return EMPTY;
  }

  /** The song now playing, "" when the station names none. */
  String getSongTitle()
  {
    return songTitle;
  }

  /**
   * Reads a status page. Returns null when the page is not the status line: no body, fewer than
   * seven fields, or a first six that are not whole numbers of zero or more (an HTML page such as
   * an error or admin page fails here).
   */
  static LoadResult parse(String page)
  {
    Matcher body = BODY.matcher(page);
    if (!body.find())
      return null;
    String[] fields = body.group(1).trim().split(",", 7);
    if (fields.length < 7)
      return null;
    int[] figures = new int[6];
    for (int i = 0; i < figures.length; i++)
    {
      try
      {
        figures[i] = Integer.parseInt(fields[i].trim());
      }
      catch (NumberFormatException e)
      {
        return null;
      }
      if (figures[i] < 0)
        return null;
    }
    return new LoadResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], unescape(fields[6].trim()));
  }

  // The server escapes the song as HTML text.
  private static String unescape(String text)
  {
    return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
  }
}
