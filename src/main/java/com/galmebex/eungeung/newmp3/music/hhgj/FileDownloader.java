/*
 * Downloads one URI per queued intent to a file path on the IntentService worker thread and
 * reports each stage as a local broadcast: DOWNLOADING, then repeated PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras plus the source URI. onHandleIntent reads
 * the request, downloadFile holds a Wi-Fi lock around HttpFetcher.fetch, and ProgressCallback
 * turns byte counts into progress broadcasts. Cancel intents are matched on the main thread in
 * onStartCommand against the running job's currentUri and timestamp, and set the volatile
 * cancelled flags that both the service and the callback read.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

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

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Written by onStartCommand and onDestroy on the main thread and read on the worker thread,
     * hence volatile; onHandleIntent resets it to false at the start of each job.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String currentUri;
    /**
     * Callback of the most recent download, kept so a cancel or onDestroy can also stop its
     * progress broadcasts; it is not cleared when a job ends.
     */
    ProgressCallback callback;

    /**
     * Set in onCreate; every broadcast below goes through it, so none of them may run before the
     * service is created.
     */
    LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }


    /**
     * Copies the request's extras first so receivers can match the broadcast to their request;
     * FROM_URI is put afterwards, so it replaces any value under that key from the source.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same extras layout as the cancel broadcast with the message added; the message is null when
     * the IOException carried none.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fromUri);
        intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The flags are set before super.onDestroy so a fetch still running on the worker thread
        // stops sending progress broadcasts.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Listener for one download, passed to HttpFetcher.fetch; its cancelled flag is written from
     * other threads, while totalBytes is set through setTotalBytes.
     */
    private final class ProgressCallback implements HttpFetcher.Listener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        ProgressCallback(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Until setTotalBytes runs, totalBytes is 0 and this gives the 2,097,152-byte floor. A
         * 100,000,000-byte total gives 5,000,000; a 10,000,000-byte total gives 500,000, so the
         * floor wins.
         */
        @Override
        public final int getBufferSize() {
            /* 5% of total size, but at least 2MB */
            return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and returning the flag reports the
            // cancellation to the caller on the next progress call.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fromUri);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }
    }

    /**
     * Returns null for a null URI or path, or after a failed fetch that has already been broadcast
     * as an error. Returns an existing file untouched when overwrite is false. A directory target
     * gets a file name guessed from the source URI.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> disallowedContentTypes, boolean overwrite,
                              Intent sourceIntent) {
        WifiManager.WifiLock wifiLock = null;

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This exception is not caught anywhere in this class, so it leaves onHandleIntent
                // without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // An existing file skips the fetch and the DOWNLOADING broadcast, yet onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Held for the whole fetch to keep Wi-Fi up; because it is not reference-counted, the
        // single release in finally frees it however often it was acquired.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);

                try {
                    // A failed acquire is only logged; the download goes ahead without the lock,
                    // and the isHeld check in finally then skips the release.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            try {
                String toPathUsed = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", fromUri);
                intent.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", toPathUsed);
                broadcaster.sendBroadcast(intent);
                // The callback gets its own copy of the request intent, and storing it in the
                // field lets onStartCommand and onDestroy set its cancelled flag while fetch runs.
                ProgressCallback callback = new ProgressCallback(fromUri, new Intent(sourceIntent));
                this.callback = callback;
                HttpFetcher.fetch(fromUri, toFile, acceptHeader, disallowedContentTypes, callback);

            } catch (IOException ioe) {
                // An IOException becomes an ERROR broadcast and a null result; onHandleIntent then
                // sends nothing more unless the job was also cancelled.
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage(), sourceIntent);
                return null;
            }

            return toFile;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand
            return;
        }
        // The URI and timestamp are kept in fields so onStartCommand can match a cancel request
        // against this job, which starts uncancelled.
        cancelled = false;
        currentUri = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.ACCEPT_HEADER");
        ArrayList<String> disallowedContentTypes = intent.getStringArrayListExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is fetched again unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.OVERWRITE", true);

        // Checked here so a missing URI or path gets an ERROR broadcast; downloadFile on its own
        // would just return null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(currentUri, toPath, acceptHeader, disallowedContentTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled job reports CANCELLED even when a file
        // came back. A null result without cancellation sends nothing here, because downloadFile
        // already broadcast the error.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);

        } else if (downloaded != null) {
            Intent result = new Intent();
            result.setAction("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.broadcast.DOWNLOADED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                result.putExtras(intent.getExtras());
            }
            result.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI", currentUri);
            result.putExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TO_PATH", downloaded.getAbsolutePath());
            broadcaster.sendBroadcast(result);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.galmebex.eungeung.newmp3.music.hhgj.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.galmebex.eungeung.newmp3.music.hhgj.extra.TIMESTAMP", 0);
                // A zero on either side skips the age check. For example, with the running job
                // stamped 1000, a cancel stamped 900 is ignored as older, while 1000, 1500 or 0
                // passes.
                boolean timestampOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A cancel with no FROM_URI stops whatever job is running. An empty URI never
                // matches; any other URI must equal the running job's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampOk)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                }
            }
        }
        // Every intent, including the cancel intent, still goes to super, which queues it for
        // onHandleIntent. There, cancel does nothing, and the downloads queued behind it still run.
        return super.onStartCommand(intent, flags, startId);
    }
}
