package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports DOWNLOADING and
 * PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the
 * request's extras (FROM_URI, AUDIO_CACHE_FILENAME, AUTOPLAY ...). CANCEL is handled when it
 * arrives, not queued behind the running download.
 */
public class FileDownloader extends Service {
    public final static String ACTION_CANCEL = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.action.CANCEL";

    public final static String BROADCAST_DOWNLOADING = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.cysalio.saad.lamjarred.arabicsong.FileDownloader.broadcast.ERROR";

    final static String EXTRA_TO_PATH = "com.cysalio.saad.lamjarred.arabicsong.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.cysalio.saad.lamjarred.arabicsong.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cysalio.saad.lamjarred.arabicsong.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_PROGRESS_BYTES = "com.cysalio.saad.lamjarred.arabicsong.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "com.cysalio.saad.lamjarred.arabicsong.extra.TOTAL_BYTES";
    final static String EXTRA_ERROR_MESSAGE = "com.cysalio.saad.lamjarred.arabicsong.extra.ERROR_MESSAGE";

    /** Progress is reported at most this often. */
    private final static long PROGRESS_INTERVAL_MILLIS = 250;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Downloads queued or running, by FROM_URI; only touched on the main thread. */
    private final Map<String, Download> downloads = new HashMap<>();
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) : null;
        if (uri != null && uri.length() > 0) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                Download download = downloads.get(uri);
                if (download != null) {
                    download.cancel();
                }
            } else if (!downloads.containsKey(uri)) {
                // A second request for a download already queued or running is dropped.
                final Download download = new Download(intent);
                downloads.put(uri, download);
                executor.execute(download);
            }
        }
        if (downloads.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void finished(final String uri) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloads.remove(uri);
                if (downloads.isEmpty()) {
                    stopSelf();
                }
            }
        });
    }

    private class Download implements Runnable {
        private final Intent request;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
        }

        /** Called on the main thread; closing the connection ends a read that is waiting for data. */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            String toPath = request.getStringExtra(EXTRA_TO_PATH);
            try {
                if (cancelled) {
                    broadcast(BROADCAST_CANCELLED);
                } else if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
                    // Told not to overwrite: the file already there is the download.
                    broadcast(BROADCAST_DOWNLOADED);
                } else {
                    download(uri, new File(toPath));
                }
            } finally {
                finished(uri);
            }
        }

        private void download(String uri, File target) {
            File part = new File(target.getPath() + ".part");
            boolean done = false;
            try {
                broadcast(BROADCAST_DOWNLOADING);
                connection = (HttpURLConnection)new URL(uri).openConnection();
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (cancelled) {
                    broadcast(BROADCAST_CANCELLED);
                    return;
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcastError("HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String mimeType = connection.getContentType();
                if (mimeType != null) {
                    mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                    ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                    if (unacceptable != null && unacceptable.contains(mimeType)) {
                        broadcastError("Unacceptable content type " + mimeType);
                        return;
                    }
                }
                long total = connection.getContentLengthLong();
                long bytes = 0;
                long lastReport = 0;
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            broadcastProgress(bytes, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    broadcast(BROADCAST_CANCELLED);
                    return;
                }
                if (!part.renameTo(target)) {
                    broadcastError("Unable to write " + target.getPath());
                    return;
                }
                done = true;
                broadcastProgress(bytes, total);
                broadcast(BROADCAST_DOWNLOADED);
            }
            catch (IOException e) {
                // A cancel closes the connection, which shows up here as a failed read.
                if (cancelled) {
                    broadcast(BROADCAST_CANCELLED);
                } else {
                    broadcastError(e.toString());
                }
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (!done) {
                    part.delete();
                }
            }
        }

        private Intent result(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtras(request);
            return intent;
        }

        private void broadcast(String action) {
            broadcastManager.sendBroadcast(result(action));
        }

        private void broadcastProgress(long bytes, long total) {
            Intent intent = result(BROADCAST_PROGRESS);
            intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            broadcastManager.sendBroadcast(intent);
        }

        private void broadcastError(String message) {
            Intent intent = result(BROADCAST_ERROR);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
