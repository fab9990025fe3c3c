/*
 * Downloads one URL per queued request to a file and reports each stage as local broadcasts.
 * Requests run one at a time on the IntentService worker thread, through onHandleIntent,
 * downloadFile and HttpDownloader. The ProgressReporter callback turns byte counts into PROGRESS
 * broadcasts. Cancel requests are read on the main thread in onStartCommand before they are
 * queued, so they can reach the download that is running now. Both paths share the volatile
 * cancelled flag, the current URI, timestamp and reporter, and the map of cancels waiting for
 * queued requests.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * These fields describe the job now running. They are written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    volatile ProgressReporter listener;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Cancel timestamps of downloads still queued, by URI.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Per-job callback handed to HttpDownloader. Its own cancelled flag is what the downloader
     * sees, through the return value of reportProgress.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String url;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Chunk size is the larger of 5% of the total and 2 MiB. For 100 MiB that gives 5 MiB,
            // and for 10 MiB it gives 2 MiB. Before setTotalBytes is called, the total is 0, so
            // the size is 2 MiB.
            return Math.max((int)((double)totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytes) {
            // Progress broadcasts stop once the job is flagged, and true is returned from then on.
            if (!this.cancelled) sendProgress(url, bytes, totalBytes, intent);
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any send method runs, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running job, so its reporter tells the downloader to stop.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or it is no older than the running
                // job. For example, a cancel stamped 90 does not stop a job stamped 100.
                final boolean tsOK = ts == 0L || timestamp == 0L || ts >= timestamp;
                // && binds tighter than ||. A null URI cancels whatever is running, ignoring
                // timestamps. A non-empty URI must match the current download.
                // The running download stops at its next progress report and then sends
                // CANCELLED. Other queued downloads go on; a queued one of this URI is skipped.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && tsOK) {
                    cancelled = true;
                    if (listener != null) listener.cancelled = true;
                } else if (uri.length() > 0) {
                    // A cancel that did not hit the running job is kept for a later request of
                    // that URI. A second cancel for the same URI replaces the first one's
                    // timestamp.
                    queuedCancels.put(uri, ts);
                }
            }
        }
        // Cancel intents still go to the queue; onHandleIntent drops them there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // The flag is reset for each job, so a cancel that stopped an earlier job does not abort
        // this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Removing the entry means a stored cancel is used by at most one queued request.
        final Long cancelTs = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // This applies the same timestamp rule as onStartCommand. A cancel stamped 90 skips a
        // request stamped 80, but not one stamped 120.
        if (cancelTs != null && (cancelTs == 0L || timestamp == 0L || cancelTs >= timestamp)) {
            sendCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // If the extra is absent, an existing file is overwritten.
        final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

        // Checked before the file result, so a cancelled job reports CANCELLED instead of
        // DOWNLOADED.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile already sent ERROR, so nothing more is broadcast.
        if (file != null) {
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri,
                              String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwriteExisting,
                              Intent intent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);
        // When the target is a directory, a file name guessed from the URL is appended to it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite off and the file already present, the existing file is returned without a
        // network request and is reported as downloaded.
        if (overwriteExisting || !file.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release frees the lock however often it
                    // was acquired. A failed acquire is logged, and the download goes on without
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ignore) {
                        ignore.printStackTrace();
                    }
                }

                final String path = file.getAbsolutePath();
                sendDownloading(fromUri, path, intent);
                // The reporter gets its own copy of the request, so every PROGRESS broadcast
                // carries the request's extras.
                listener = new ProgressReporter(fromUri, new Intent(intent));
                // onStartCommand only flags an existing reporter. A cancel that arrived before
                // this one was built is carried over through the service flag.
                if (cancelled) listener.cancelled = true;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // The content type is checked before the body is read. The
                    // FileNotFoundException is an IOException, so the catch below reports it as an
                    // ERROR with that message.
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.downloadToFile(connection, file, listener);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message becomes the ERROR broadcast, and the method then returns
                // null.
                sendError(fromUri, e.getMessage(), intent);
            } finally {
                // The finally block runs on every exit, including thrown exceptions, so the lock
                // is never left held.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        } else {
           return file;
        }
        return null;
    }

    /**
     * ACTION_CANCEL is the only incoming action. The other actions name the broadcasts sent, and
     * each broadcast carries CATEGORY_DEFAULT.
     */
    public static final String
            ACTION_CANCEL = "com.mivorio.dev137436.app386011.FileDownloader.action.CANCEL",
            ACTION_DOWNLOADING = "com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADING",
            ACTION_PROGRESS = "com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS",
            ACTION_DOWNLOADED = "com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED",
            ACTION_CANCELLED = "com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED",
            ACTION_ERROR = "com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR",
            EXTRA_FROM_URI = "com.mivorio.dev137436.app386011.extra.FROM_URI",
            EXTRA_TO_PATH = "com.mivorio.dev137436.app386011.extra.TO_PATH",
            EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES",
            EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app386011.extra.TOTAL_BYTES",
            EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app386011.extra.ACCEPT_HEADER",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app386011.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE",
            EXTRA_OVERWRITE = "com.mivorio.dev137436.app386011.extra.OVERWRITE",
            EXTRA_TIMESTAMP = "com.mivorio.dev137436.app386011.extra.TIMESTAMP",
            CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    /**
     * Each send method copies all extras of the request, then overwrites FROM_URI and its own
     * fields. This lets receivers match a broadcast to a request by extras they supplied
     * themselves.
     */
    private void sendDownloading(String fromUrl, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_DOWNLOADING);
        i.addCategory(CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUrl);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent only from ProgressReporter, on the worker thread, for each progress report.
     */
    private void sendProgress(String fromUrl, long progressBytes, long totalBytes, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_PROGRESS);
        i.addCategory(CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUrl);
        i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    private void sendDownloaded(String fromUrl, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_DOWNLOADED);
        i.addCategory(CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUrl);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent when a running job was flagged or a queued cancel matched.
     */
    private void sendCancelled(String fromUrl, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_CANCELLED);
        i.addCategory(CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * errorMsg can be null when the caught exception has no message.
     */
    private void sendError(String fromUrl, String errorMsg, Intent intent) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(CATEGORY_DEFAULT);
        if (intent != null) i.putExtras(intent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUrl);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(i);
    }

}
