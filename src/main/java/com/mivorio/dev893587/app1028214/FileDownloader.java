/*
 * Downloads one URI to a local file for each queued intent on the IntentService worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED through local broadcasts that
 * carry the caller's extras. onStartCommand runs on the main thread and may flag the current
 * download as cancelled before the intent is queued. onHandleIntent resets that flag, records
 * fromUri and timestamp for that comparison, and calls downloadFile, which holds a Wi-Fi lock
 * around DownloadHelper.download. ProgressReporter is the callback handed to DownloadHelper, and
 * its cancelled flag is what onProgress returns to the transfer.
 */
package com.mivorio.dev893587.app1028214;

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

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the worker thread and read on the main thread in onStartCommand, hence volatile;
     * it keeps the last URI after that download ends.
     */
    private volatile String fromUri;

    private volatile long timestamp;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread or in onDestroy and read on the worker thread after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download, so a cancel request reaches only the reporter of the transfer
     * now running.
     */
    ProgressReporter progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev893587.app1028214.FileDownloader.action.CANCEL")) {
                final String otherUri = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI");
                final long otherTimestamp = intent.getLongExtra ("com.mivorio.dev893587.app1028214.extra.TIMESTAMP", 0L);
                // A cancel request issued before the current download started is ignored
                final boolean ok;
                // Zero on either side always passes, so a cancel sent without a timestamp matches
                // any start time; with the current timestamp at 1500, a cancel stamped 1000 fails
                // and one stamped 2000 passes.
                if (otherTimestamp == 0L || timestamp == 0L || otherTimestamp >= timestamp) {
                    ok = true;
                } else {
                    ok = false;
                }
                // A null URI cancels whatever is running; an empty URI never matches; any other
                // URI must equal the current fromUri and pass the timestamp check.
                if (otherUri == null || (otherUri.length() > 0 && otherUri.equals(fromUri) && ok)) {
                    cancelled = true;
                    if (progressListener != null) {
                        // From here on, onProgress returns true and sends no more progress
                        // broadcasts. The worker reports CANCELLED once the transfer stops, and
                        // goes on with the downloads queued behind it.
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        // Cancel intents are still passed to the base class, which queues every intent for
        // onHandleIntent, where they are skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Lets a download still running on the worker thread see the flag at its next onProgress
        // call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ("com.mivorio.dev893587.app1028214.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared at each start, so a cancel that landed while no download was running does not
        // carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev893587.app1028214.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev893587.app1028214.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev893587.app1028214.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing file is replaced.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev893587.app1028214.extra.OVERWRITE", true);

        // No download is tried; the error text comes from the error_invalid_parameters string
        // resource.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled run never sends DOWNLOADED; if it also hit an
        // IOException, ERROR goes out first and then CANCELLED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means an IOException was already broadcast as ERROR.
        if (outputFile != null) {
            broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the final file, or null after an IOException; an IllegalArgumentException for an
     * unguessable name is thrown up to onHandleIntent.
     */
    private File downloadFile (String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destination = new File(toPath);
        // For a directory the name comes from the URI, e.g. toPath "/sdcard/Download" with a URI
        // ending in "/report.pdf" gives "/sdcard/Download/report.pdf".
        if (destination.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                destination = new File(destination, filename);
            }
        }

        // With overwrite false and the file already there, nothing is fetched and no DOWNLOADING
        // is sent, yet the existing file is returned and reported as DOWNLOADED.
        if (overwrite || !destination.exists()) {
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi running for the length of the transfer.
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wl != null) {
                    // Not reference counted, so the single release in finally frees it; if acquire
                    // throws UnsupportedOperationException the download goes on unlocked.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, destination.getAbsolutePath(), originalIntent);
                // The caller's intent is copied, so every progress broadcast builds on that copy.
                progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
                DownloadHelper.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
                return null;
            } finally {
                // Checking isHeld skips the release when acquire failed.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return destination;
    }

    /**
     * Download callback that sizes the read buffer, broadcasts each progress step and tells the
     * transfer whether to stop.
     */
    private final class ProgressReporter implements DownloadHelper.DownloadCallback {

        ProgressReporter (String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Stays 0 until DownloadHelper calls setTotalBytes.
         */
        private long totalBytes;
        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, never below 2 MiB: 100 MiB gives 5 MiB, while 10 MiB
            // gives 0.5 MiB and so 2 MiB, as does a total of 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * The caller's extras are copied first, so FROM_URI and the byte counts overwrite any
     * same-named caller extras; the other broadcast methods follow the same order.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading (String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded (String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError (String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Here the extras are copied from the intent itself rather than from its Bundle.
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled (String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev893587.app1028214.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev893587.app1028214.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
}
