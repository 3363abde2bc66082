package com.prilato.TheChainsmokers.CloserftHalsey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live station's Shoutcast v1 status page, {@code <stream url>/7.html}, and parses it
 * into a {@link LoadResult} for its {@link ResultListener}. On failure the listener gets
 * {@code onError(uri, code)} and then {@code onResult(LoadResult.empty())}, so the screen still
 * shows what it has.
 */
final class ArtworkLoadTask extends TrackInfoTaskHolder<String>
{
  /** The page could not be read: no connection, or the connection failed. */
  static final int ERROR_UNREADABLE = -1;
  /** The page was read, but it is not the status line. */
  static final int ERROR_NOT_PARSABLE = -3;

  // The status line is short; a longer answer (a stream, a large HTML page) is not one.
  private static final int MAX_PAGE = 16384;
  private static final int TIMEOUT_MS = 15000;

  /**
   * Live lookup with its failure. {@code uri} is the uri the task was started with, so the screen
   * can keep it as the bad page; {@code code} is {@link #ERROR_UNREADABLE},
   * {@link #ERROR_NOT_PARSABLE} or the HTTP status of an answer other than 200.
   */
  interface ResultListener
  {
    void onResult(LoadResult result);

    void onError(String uri, int code);
  }

  private final ResultListener listener;
  private String uri;
  private int errorCode;

  ArtworkLoadTask(ResultListener listener)
  {
    super(null);
    this.listener = listener;
  }

  @Override
  protected LoadResult doInBackground(String... uris)
  {
    uri = uris[0];
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(statusPageUrl(uri)).openConnection();
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      // Shoutcast v1 sends 7.html only to browsers; to other agents it sends the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK)
      {
        errorCode = status;
        return null;
      }
      String page = read(connection);
      LoadResult result = page == null ? null : LoadResult.parse(page);
      if (result == null)
        errorCode = ERROR_NOT_PARSABLE;
      return result;
    }
    catch (IOException | RuntimeException e)
    {
      errorCode = ERROR_UNREADABLE;
      return null;
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
  }

  @Override
  protected void onPostExecute(LoadResult result)
  {
    if (result == null)
    {
      listener.onError(uri, errorCode);
      result = LoadResult.empty();
    }
    listener.onResult(result);
  }

  /**
   * The status page of a stream: http://host:port/ gives http://host:port/7.html,
   * http://host:port/live/radio1 gives http://host:port/live/radio1/7.html; a 7.html url is kept.
   */
  static String statusPageUrl(String streamUrl)
  {
    if (streamUrl.endsWith("/7.html"))
      return streamUrl;
    return streamUrl.endsWith("/") ? streamUrl + "7.html" : streamUrl + "/7.html";
  }

  // The page's text, or null when it is longer than a status page can be.
  private String read(HttpURLConnection connection) throws IOException
  {
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    try (InputStream in = connection.getInputStream())
    {
      int count;
      while (!isCancelled() && ((count = in.read(buffer)) >= 0))
      {
        page.write(buffer, 0, count);
        if (page.size() > MAX_PAGE)
          return null;
      }
    }
    return new String(page.toByteArray(), StandardCharsets.UTF_8);
  }
}
