package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside servers a published build of the app would name: the radio stations
 * (Shoutcast v1 servers: an endless stream plus the {@code 7.html} status page) and the hosts of
 * the remote audio files and M3U lists. It serves a folder (default {@code stubs/media}) on
 * {@code http://localhost:18562}, bound to the loopback address only:
 * <ul>
 * <li>{@code /media/<file>}: a file of {@code <root>/media}; {@code ?slow=1} sends the same bytes
 * slowly (1 KB every 250 ms), for cancel tests. Single byte ranges are honoured.</li>
 * <li>{@code /lists/<name>.m3u}: a list of {@code <root>/lists}.</li>
 * <li>{@code /live/<station>}: an endless WAV tone paced in real time;
 * {@code /live/<station>/7.html}: the Shoutcast v1 status line
 * {@code <html><body>cur,status,peak,max,unique,bitrate,song</body></html>}, computed from
 * {@code <root>/live/<station>.properties} and the streams open now. A station whose file says
 * {@code up=false}, or one without a file, answers with an HTML page that is not the status
 * line.</li>
 * <li>{@code /error/...}: 500.</li>
 * </ul>
 * Run it alone with {@code java stubs/server/stubserver/MediaServer.java [root] [port]}.
 */
public final class MediaServer
{
  public static final int DEFAULT_PORT = 18562;
  public static final String DEFAULT_ROOT = "stubs/media";

  private static final String PING_PATH = "/stub/ping";
  private static final String PING_ANSWER = "stubserver";
  private static final int SAMPLE_RATE = 8000;
  private static final int SLOW_CHUNK = 1024;
  private static final long SLOW_DELAY_MS = 250;

  private final HttpServer server;
  private final ExecutorService executor;
  private final File root;
  private final Map<String, AtomicInteger> openStreams = new ConcurrentHashMap<>();
  private volatile boolean stopped;

  private MediaServer(HttpServer server, ExecutorService executor, File root)
  {
    this.server = server;
    this.executor = executor;
    this.root = root;
  }

  /**
   * Starts a server for root on localhost:port. When the port is already held by a stub server (an
   * earlier test's, another test run's or one started alone), that one is shared, and stop() then
   * leaves it running; a port held by anything else throws the BindException.
   */
  public static MediaServer start(int port, File root) throws IOException
  {
    try
    {
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      ExecutorService executor = Executors.newCachedThreadPool(runnable ->
      {
        Thread thread = new Thread(runnable, "stubserver");
        thread.setDaemon(true);
        return thread;
      });
      MediaServer media = new MediaServer(server, executor, root);
      server.createContext("/media/", media::serveMedia);
      server.createContext("/lists/", media::serveList);
      server.createContext("/live/", media::serveLive);
      server.createContext("/error/", exchange -> media.send(exchange, 500, "text/plain", "stub server error\n"));
      server.createContext(PING_PATH, exchange -> media.send(exchange, 200, "text/plain", PING_ANSWER));
      server.createContext("/", exchange -> media.send(exchange, 404, "text/plain", "not found\n"));
      server.setExecutor(executor);
      server.start();
      return media;
    }
    catch (BindException e)
    {
      String other = ping(port);
      if ((other == null) || !other.startsWith(PING_ANSWER))
        throw e;
      return new MediaServer(null, null, root);
    }
  }

  /** Stops the server and ends the open streams; a shared server is left running. */
  public void stop()
  {
    stopped = true;
    if (server != null)
    {
      server.stop(0);
      executor.shutdownNow();
    }
  }

  public static void main(String[] args) throws IOException
  {
    File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
    MediaServer media = start(port, root);
    if (media.server == null)
    {
      System.err.println("port " + port + " is already served by a stub server");
      return;
    }
    System.out.println("Serving " + root.getAbsolutePath() + " on http://localhost:" + port + "/ (Ctrl-C stops)");
  }

  private static String ping(int port)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + port + PING_PATH).openConnection();
      connection.setConnectTimeout(2000);
      connection.setReadTimeout(2000);
      try (InputStream in = connection.getInputStream())
      {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  private static boolean sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
      return true;
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  // /media/<file>[?slow=1]
  private void serveMedia(HttpExchange exchange) throws IOException
  {
    File file = fileUnder("media", exchange.getRequestURI().getPath().substring("/media/".length()));
    if (file == null)
    {
      send(exchange, 404, "text/plain", "no such file\n");
      return;
    }
    String query = exchange.getRequestURI().getQuery();
    boolean slow = (query != null) && query.matches("(.*&)?slow=1(&.*)?");
    sendFile(exchange, file, contentType(file.getName()), slow);
  }

  // /lists/<name>.m3u
  private void serveList(HttpExchange exchange) throws IOException
  {
    File file = fileUnder("lists", exchange.getRequestURI().getPath().substring("/lists/".length()));
    if (file == null)
      send(exchange, 404, "text/plain", "no such list\n");
    else
      sendFile(exchange, file, contentType(file.getName()), false);
  }

  // /live/<station> or /live/<station>/7.html
  private void serveLive(HttpExchange exchange) throws IOException
  {
    String[] parts = exchange.getRequestURI().getPath().substring("/live/".length()).split("/");
    String station = parts[0];
    boolean statusPage = (parts.length == 2) && "7.html".equals(parts[1]);
    if (station.isEmpty() || (parts.length > 2) || ((parts.length == 2) && !statusPage))
    {
      send(exchange, 404, "text/plain", "no such station\n");
      return;
    }
    Properties figures = stationFigures(station);
    boolean up = (figures != null) && Boolean.parseBoolean(figures.getProperty("up", "true"));
    if (statusPage)
    {
      if (up)
        send(exchange, 200, "text/html", "<html><body>" + statusLine(station, figures) + "</body></html>");
      else
        send(exchange, 200, "text/html", "<html><head><title>SHOUTcast Administrator</title></head>"
          + "<body><h1>Station " + station + " is not available</h1><p>Please try again later.</p></body></html>");
      return;
    }
    if (figures == null)
      send(exchange, 404, "text/plain", "no such station\n");
    else if (!up || (number(figures, "status") == 0))
      send(exchange, 503, "text/plain", "no source on " + station + "\n");
    else
      sendStream(exchange, station, figures);
  }

  private Properties stationFigures(String station) throws IOException
  {
    File file = fileUnder("live", station + ".properties");
    if (file == null)
      return null;
    Properties figures = new Properties();
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
    {
      figures.load(reader);
    }
    return figures;
  }

  // cur,status,peak,max,unique,bitrate,song: the file's figures plus the streams open now
  private String statusLine(String station, Properties figures)
  {
    AtomicInteger open = openStreams.get(station);
    int current = number(figures, "listeners") + (open == null ? 0 : open.get());
    int peak = Math.max(number(figures, "peak"), current);
    // every stream open here comes from the one loopback address
    int unique = number(figures, "unique") + ((open != null) && (open.get() > 0) ? 1 : 0);
    return current + "," + number(figures, "status") + "," + peak + "," + number(figures, "max") + ","
      + unique + "," + number(figures, "bitrate") + "," + escapeHtml(figures.getProperty("song", "").trim());
  }

  private static int number(Properties figures, String key)
  {
    return Integer.parseInt(figures.getProperty(key, "0").trim());
  }

  private static String escapeHtml(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // A WAV header claiming the largest size, then a sine tone sent in real time until the client goes.
  private void sendStream(HttpExchange exchange, String station, Properties figures) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    exchange.getResponseHeaders().set("icy-name", figures.getProperty("name", station));
    exchange.getResponseHeaders().set("icy-br", String.valueOf(number(figures, "bitrate")));
    if ("HEAD".equals(exchange.getRequestMethod()))
    {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
      return;
    }
    AtomicInteger open = openStreams.computeIfAbsent(station, key -> new AtomicInteger());
    open.incrementAndGet();
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(wavHeader(0x7fffffff - 36));
      double step = 2 * Math.PI * number(figures, "tone") / SAMPLE_RATE;
      byte[] block = new byte[SAMPLE_RATE / 2];
      long sample = 0;
      while (!stopped)
      {
        for (int i = 0; i < block.length; i += 2, sample++)
        {
          int value = (int)(Math.sin(step * sample) * 8000);
          block[i] = (byte)value;
          block[i + 1] = (byte)(value >> 8);
        }
        out.write(block);
        out.flush();
        if (!sleep(1000L * (block.length / 2) / SAMPLE_RATE))
          break;
      }
    }
    catch (IOException e)
    {
      // the listener went away
    }
    finally
    {
      open.decrementAndGet();
    }
  }

  private static byte[] wavHeader(int dataSize)
  {
    java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize + 36).put("WAVE".getBytes(StandardCharsets.US_ASCII));
    header.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1).putShort((short)1);
    header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short)2).putShort((short)16);
    header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
    return header.array();
  }

  // The file for a request path under <root>/<folder>, or null when missing or outside it.
  private File fileUnder(String folder, String name) throws IOException
  {
    if (name.isEmpty())
      return null;
    File dir = new File(root, folder).getCanonicalFile();
    File file = new File(dir, name).getCanonicalFile();
    if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile())
      return null;
    return file;
  }

  private static String contentType(String name)
  {
    String lower = name.toLowerCase();
    if (lower.endsWith(".wav"))
      return "audio/wav";
    if (lower.endsWith(".mp3"))
      return "audio/mpeg";
    if (lower.endsWith(".ogg"))
      return "audio/ogg";
    if (lower.endsWith(".m3u"))
      return "audio/x-mpegurl";
    return "application/octet-stream";
  }

  // Sends the file, or the single range asked for ("bytes=a-b", "bytes=a-"); slow sends it in
  // small chunks with a pause after each.
  private void sendFile(HttpExchange exchange, File file, String type, boolean slow) throws IOException
  {
    long length = file.length();
    long from = 0;
    long to = length - 1;
    int status = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    if ((range != null) && range.matches("bytes=\\d+-\\d*"))
    {
      String[] ends = range.substring("bytes=".length()).split("-", -1);
      from = Long.parseLong(ends[0]);
      if (!ends[1].isEmpty())
        to = Math.min(to, Long.parseLong(ends[1]));
      if (from > to)
      {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
        send(exchange, 416, "text/plain", "bad range\n");
        return;
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    long count = to - from + 1;
    if ("HEAD".equals(exchange.getRequestMethod()))
    {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(status, count);
    try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody())
    {
      in.skipNBytes(from);
      byte[] buffer = new byte[slow ? SLOW_CHUNK : 16384];
      while ((count > 0) && !stopped)
      {
        int read = in.read(buffer, 0, (int)Math.min(buffer.length, count));
        if (read < 0)
          break;
        out.write(buffer, 0, read);
        count -= read;
        if (slow)
        {
          out.flush();
          if ((count > 0) && !sleep(SLOW_DELAY_MS))
            break;
        }
      }
    }
    catch (IOException e)
    {
      // the client went away
    }
  }

  private void send(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    if ("HEAD".equals(exchange.getRequestMethod()))
    {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
      return;
    }
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
