/*
 * Runs queued downloads on the IntentService worker thread and reports each stage through local
 * broadcasts that carry the request's extras. onHandleIntent reads the URL, target path and
 * options. downloadFile then resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING
 * and hands the transfer to DownloadTask with a progress listener, after which DOWNLOADED, ERROR
 * or CANCELLED follows. Cancel requests arrive through onStartCommand on the main thread and are
 * never queued. They set the shared volatile cancelled flag and the listener's own flag, which the
 * worker checks in onProgress and after the download returns. broadcastManager is set in onCreate,
 * before any broadcast is sent.
 */
package com.ValraDex.MaareekMp3;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling file download requests.
 */

public class FileDownloader extends IntentService {

    /**
     * Timestamp of the current request; 0 means none was given, and that disables the age check on
     * cancel requests.
     */
    private volatile long   timestamp;
    /**
     * URL of the request being handled, compared on the main thread against the URL of each cancel
     * request.
     */
    private volatile String currentUrl;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile     boolean              cancelled;
    /**
     * Listener of the latest download; it is replaced for each download and flagged directly on
     * cancel so an ongoing transfer sees the stop.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent originatingIntent) {
        currentUrl = originatingIntent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
        timestamp = originatingIntent.getLongExtra("com.ValraDex.MaareekMp3.extra.TIMESTAMP", 0);
        final String path = originatingIntent.getStringExtra("com.ValraDex.MaareekMp3.extra.TO_PATH");
        final String acceptHeader = originatingIntent.getStringExtra("com.ValraDex.MaareekMp3.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = originatingIntent.getStringArrayListExtra("com.ValraDex.MaareekMp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file at the target is replaced.
        final boolean overwrite = originatingIntent.getBooleanExtra("com.ValraDex.MaareekMp3.extra.OVERWRITE", true);
        // A missing URL or path ends the request with ERROR and no download.
        if (currentUrl == null || path == null) {
            sendErrorBroadcast(currentUrl, getString(R.string.error_invalid_parameters), originatingIntent);
        } else {
            final File file = downloadFile(currentUrl, path, acceptHeader, unacceptableMimeTypes, overwrite, originatingIntent);
            // Checked before the result, so a cancel that came during the transfer reports
            // CANCELLED even when a file was returned.
            if (cancelled) {
                sendCancelledBroadcast(currentUrl, originatingIntent);
            } else {
                // Null here means downloadFile already sent ERROR, so nothing more is sent.
                if (file != null) {
                    final Intent intent = new Intent();
                    intent.setAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originatingIntent != null) {
                        intent.putExtras(originatingIntent.getExtras());
                    }
                    // Set after copying the request extras so they override same-named values;
                    // TO_PATH becomes the resolved absolute path, which differs from the request
                    // when it named a directory.
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", currentUrl);
                    intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", file.getAbsolutePath());
                    broadcastManager.sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.ValraDex.MaareekMp3.FileDownloader.action.CANCEL")) {
                final String from = intent.getStringExtra("com.ValraDex.MaareekMp3.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.ValraDex.MaareekMp3.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored.
                final boolean isOkToCancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel without FROM_URI stops whatever is running, while an empty one matches
                // nothing. Example: with a current timestamp of 1000, a cancel stamped 900 fails
                // the age check and the download continues.
                if (from == null || (from.length() > 0 && from.equals(currentUrl) && isOkToCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(currentUrl, intent);
                    // Stops the whole service, not only the matching request.
                    stopSelf();
                }
                // A cancel is handled here only; queued for the worker it would read as a download
                // without TO_PATH and end in ERROR.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Lets a transfer still running on the worker see the stop through onProgress and through
        // the check after the download.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Turns DownloadTask progress into PROGRESS broadcasts; its own cancelled flag is the one the
     * running transfer reads.
     */
    final class DownloadProgressListener implements DownloadTask.ProgressListener {

        private String url;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String url, Intent originalIntent) {
            this.url = url;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, progress broadcasts stop and the returned true reports the cancel to
            // the caller.
            if (!cancelled) {
                sendProgressBroadcast(url, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getProgressStepBytes() {
            // The step is 5% of the total but at least 2 MiB. For a 100 MiB total, 0.05 ×
            // 104857600 = 5242880 bytes; for 10 MiB, 524288 is below 2097152, so 2 MiB is used. An
            // unknown total of 0 also gives 2 MiB.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }

    private File downloadFile(final String fromUrl, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originatingIntent) {
        File result = null;
        if (fromUrl != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URL; when no name is found this
            // throws instead of returning null.
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUrl, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, filename);
                }
            }
            // When overwrite is off and the file exists, it is returned as is, without DOWNLOADING
            // or a transfer.
            if (overwrite || !file.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally drops the lock
                        // however the download ended.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // The download goes on without the lock if acquiring it is
                            // unsupported.
                            ex.printStackTrace();
                        }
                    }
                    // Announce that the download is starting.
                    {
                        final String path = file.getAbsolutePath();
                        final Intent intent = new Intent();
                        intent.setAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (originatingIntent != null) {
                            intent.putExtras(originatingIntent.getExtras());
                        }
                        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", fromUrl);
                        intent.putExtra("com.ValraDex.MaareekMp3.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // Download file.
                    progressListener = new DownloadProgressListener(fromUrl, new Intent(originatingIntent));
                    DownloadTask.download(fromUrl, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    // Reached whenever DownloadTask returns without an IOException, including
                    // after a cancel; onHandleIntent tells these apart by the cancelled flag.
                    result = file;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // The IOException message becomes ERROR_MESSAGE, and result stays null.
                    sendErrorBroadcast(fromUrl, ex.getMessage(), originatingIntent);
                } finally {
                    // Checked with isHeld because acquire may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = file;
            }
        }
        return result;
    }

    /**
     * Sends one progress step with current and total bytes, added to the request extras.
     */
    private void sendProgressBroadcast(final String fromUrl, final long progressBytes, final long totalBytes, final Intent originatingIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(final String fromUrl, final String errorMessage, final Intent originatingIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ValraDex.MaareekMp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called both from the worker after a download and from a main-thread cancel request.
     */
    private void sendCancelledBroadcast(final String fromUrl, final Intent originatingIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.ValraDex.MaareekMp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            intent.putExtras(originatingIntent.getExtras());
        }
        intent.putExtra("com.ValraDex.MaareekMp3.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(intent);
    }
}
