/*
 * Downloads one URL per request to a file on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras (source URL, target path or
 * folder, accept header, rejected MIME types, overwrite flag, timestamp) and calls downloadFile.
 * downloadFile holds a Wi-Fi lock while UrlDownloader writes the file and sends progress through a
 * ProgressReporter. A cancel intent is handled at once in onStartCommand on the main thread. It
 * sets the shared cancelled flags, and the reporter passes them back to the downloader on its next
 * progress call.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.prilato.TheChainsmokers.CloserftHalsey.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.prilato.TheChainsmokers.CloserftHalsey.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.prilato.TheChainsmokers.CloserftHalsey.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.prilato.TheChainsmokers.CloserftHalsey.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.prilato.TheChainsmokers.CloserftHalsey.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prilato.TheChainsmokers.CloserftHalsey.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.prilato.TheChainsmokers.CloserftHalsey.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.prilato.TheChainsmokers.CloserftHalsey.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.prilato.TheChainsmokers.CloserftHalsey.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.prilato.TheChainsmokers.CloserftHalsey.extra.TOTAL_BYTES";

    /**
     * Set in onCreate, and every broadcast helper relies on it, so no broadcast may be sent before
     * the service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URL of the download in progress, written on the worker thread and read on the main thread by
     * onStartCommand to decide whether a cancel request applies.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    /**
     * Checked after downloadFile returns, so a cancelled download ends with a CANCELLED broadcast
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Built anew for each download; it keeps the total size it is given and relays each progress
     * call as a PROGRESS broadcast until its own cancelled flag is set.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        /**
         * Set from onDestroy or a matching cancel request; once true, progress broadcasts stop and
         * onProgress returns true.
         */
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but no more often than every 2 MB.
        @Override
        public final int getProgressInterval() {
            // For a 100 MB file, 5% is 5,242,880 bytes, which beats the 2,097,152-byte floor; for
            // a 10 MB file, 5% is 524,288, so the interval becomes 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Current download's reporter, kept so cancel requests and onDestroy can set its flag.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Each broadcast helper copies the request's extras first and then adds FROM_URI and its own
     * extras, so these keys replace any of the same name from the request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags so that a download still running is told to stop at its next progress
        // report.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Returns the target file when it was downloaded, or when it already exists and overwrite is
     * off. Returns null for a null argument, or after an IOException, which also sends an ERROR
     * broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A folder target gets a name guessed from the URL; for example, a URL ending in
            // /song.mp3 is saved as song.mp3 inside that folder.
            if (toFile.isDirectory()) {
                String toFilename = URLUtil.guessFileName(fromUri, null, null);
                if (toFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, toFilename);
            }
            // With overwrite off and the file present, the existing file is returned without a
            // download or a DOWNLOADING broadcast.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally fully frees the
                        // lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
                    // The reporter gets a copy of the request intent so that its extras go into
                    // every PROGRESS broadcast.
                    reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                    UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Released only when held, because acquire may have thrown.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return toFile;
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so that a cancel arriving on the main thread can be compared with this
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true; a missing timestamp is 0, which makes the timestamp check
        // pass for any cancel request.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a download stopped midway reports CANCELLED even
            // when a file came back.
            if (cancelled) broadcastCancelled(fromUri, intent);
            else if (downloaded != null) {
                broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
            }
        } else {
            // A missing URL or path ends the request with an ERROR broadcast and no download.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel intents are handled here rather than queued, since a queued one would wait
            // behind the download it targets.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request issued before the current download started is ignored.
                boolean timestampValid = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);
                // A cancel with no URL stops whatever is running. Otherwise the URL must be
                // non-empty and equal the current one, and the timestamp must pass: a download
                // stamped 5000 ignores a cancel stamped 4000 but honours 5000 or 6000, and a 0 on
                // either side skips the check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }
        // Other intents go to the IntentService queue and are handled one at a time in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
