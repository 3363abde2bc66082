package com.prilato.TheChainsmokers.CloserftHalsey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Streams a URL to a file with HttpURLConnection, which follows same-protocol redirects itself. A
 * failed or refused download leaves no file behind.
 */
public final class UrlDownloader {

    public interface ProgressListener {
        // bytes between two onProgress calls; read after setTotalBytes
        int getProgressInterval();

        // the content length (-1 when unknown)
        void setTotalBytes(long totalBytes);

        // bytes written so far; returns true to stop the download
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Throws IOException for a non-2xx answer, a MIME type in unacceptableMimeTypes or a transfer
     * failure, after deleting the partial file. When the listener asks to stop, the partial file
     * is deleted and the call returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        boolean stopped = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable MIME type " + mimeType + " from " + fromUri);
            }
            long total = connection.getContentLengthLong();
            int interval = 0;
            if (listener != null) {
                listener.setTotalBytes(total);
                interval = Math.max(1, listener.getProgressInterval());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16 * 1024];
                long written = 0;
                long nextReport = interval;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    written += n;
                    if (listener != null && written >= nextReport) {
                        nextReport = written + interval;
                        stopped = listener.onProgress(written);
                    }
                }
                if (!stopped && listener != null)
                    stopped = listener.onProgress(written);
            }
        } catch (IOException | RuntimeException e) {
            toFile.delete();
            throw e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (stopped)
            toFile.delete();
    }
}
