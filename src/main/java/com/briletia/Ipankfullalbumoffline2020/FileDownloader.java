/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage through in-app local broadcasts. onHandleIntent reads the source URI, target path and
 * options from the intent. downloadFile then resolves the target file, holds a Wi-Fi lock and
 * calls Downloader.download with a DownloadProgressListener that broadcasts progress. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets the volatile cancelled
 * flags that the worker and the listener read. Each broadcast copies the request intent's extras
 * when there is one and adds the source URI, so receivers can tell jobs apart.
 */
package com.briletia.Ipankfullalbumoffline2020;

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
    /**
     * URI and timestamp of the running job, written by the worker in onHandleIntent and read on
     * the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Job-level cancel flag, checked after downloadFile returns to pick CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each job and reached from onStartCommand and onDestroy to stop the running
     * download.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name given to the superclass names the worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and hands the cancel signal back, since
     * onProgress returns true once cancelled is set.
     */
    final class DownloadProgressListener implements Downloader.ProgressListener {
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called; until then getBufferSize gives 2 MiB and PROGRESS
         * reports a total of 0.
         */
        private long totalBytes;
        private Intent originalIntent;
        // Set from the main thread while the worker thread reads it, hence volatile.
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives
            // 500,000, so 2,097,152 is used instead.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesWritten) {
            // Once cancelled, no more PROGRESS broadcasts go out, but the flag is still returned
            // to the caller.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null) {
                    progressIntent.putExtras(this.originalIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesWritten);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // With a missing URI or path nothing is downloaded or broadcast and null is returned.
        if (fromUri != null && toPath != null) {
            File toFile;
            toFile = new File(toPath);
            // A directory target gets a file name guessed from the URI; if none comes back, the
            // IllegalArgumentException escapes to onHandleIntent with no ERROR broadcast.
            if (toFile.isDirectory()) {
                String defaultFilename = URLUtil.guessFileName(fromUri, null, null);
                if (defaultFilename != null) {
                    toFile = new File(toFile, defaultFilename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned with no download and no DOWNLOADING
            // broadcast, and onHandleIntent reports it as DOWNLOADED unless cancelled.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String toFilePath = toFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(ACTION_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, toFilePath);
                this.broadcastManager.sendBroadcast(downloadingIntent);
                // Stored in the field before the blocking download starts, so a cancel arriving
                // meanwhile can reach this listener.
                this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.progressListener);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                this.sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Runs after success, I/O failure and unchecked exceptions alike, so the lock is
                // never left held by this call.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side skips the check; otherwise a cancel older than the running
                // job is ignored, e.g. job 1000 and cancel 900 does nothing, while 1000 or later
                // passes.
                boolean tsOk = (intentTimestamp == 0 || this.timestamp == 0 || intentTimestamp >= this.timestamp);
                // A cancel request without a URI cancels whatever is running
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && tsOk) {
                    // && binds tighter than ||, so a non-null URI must be non-empty, equal the
                    // running job's URI and pass the timestamp check.
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are still queued here, and onHandleIntent drops them when their turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks the running download cancelled, so its listener's next
        // onProgress returns true.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled by onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset per job so a flag left by an earlier job or cancel does not mark this one
        // cancelled.
        this.cancelled = false;
        // Published in volatile fields so onStartCommand can match cancel requests against this
        // job.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = !intent.hasExtra(EXTRA_OVERWRITE) || intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri != null && toPath != null) {
            File file = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled job sends CANCELLED rather than DOWNLOADED
            // even when a file came back.
            if (this.cancelled) {
                this.sendCancelledBroadcast(this.fromUri, intent);
                return;
            }

            // Null here means downloadFile met an I/O error and has already sent ERROR.
            if (file != null) {
                String downloadedPath = file.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(ACTION_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
                this.broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            // A missing URI or target path is reported as ERROR, and the URI in it may be null.
            this.sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    // Intent actions and extras
    public static final String ACTION_CANCEL = "com.example.albumapp.FileDownloader.action.CANCEL";
    /**
     * Only ACTION_CANCEL is public; the broadcast actions and extra keys are private to this
     * class.
     */
    private static final String ACTION_DOWNLOADING = "com.example.albumapp.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.example.albumapp.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_PROGRESS = "com.example.albumapp.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.example.albumapp.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.example.albumapp.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.example.albumapp.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.example.albumapp.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.example.albumapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.albumapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.albumapp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.example.albumapp.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.albumapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.albumapp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.albumapp.extra.ERROR_MESSAGE";
}
