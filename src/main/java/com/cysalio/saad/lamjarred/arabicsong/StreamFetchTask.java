package com.cysalio.saad.lamjarred.arabicsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded tags of a remote or local audio file given by its URL and hands them to the
 * callback on the main thread unless the task was cancelled. Reading a remote file can take a
 * while; the screens cancel the task from their progress dialog.
 */
final class StreamFetchTask extends AsyncTask<String, Void, TrackInfo> implements MetadataTask {
    private TrackInfoCallback callback;

    StreamFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first URL is read.
        String url = params[0];
        if (url == null || url.length() == 0) {
            return TrackInfo.empty();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a headers map accepts network URLs as well as local paths.
            retriever.setDataSource(url, new HashMap<String, String>());
            return TrackInfo.fromRetriever(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot open or read has no tags to show.
            return TrackInfo.empty();
        } finally {
            // Runs on every path, including the early returns and exceptions.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The callback is cleared on cancel, so the null check also guards a late result.
        if (!isCancelled() && this.callback != null) {
            this.callback.onTrackInfo(trackInfo);
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the reference so a cancelled task no longer holds the screen.
        this.callback = null;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Newer SDKs declare release() as throwing IOException.
        try {
            retriever.release();
        } catch (IOException e) {
            // The retriever is gone either way.
        }
    }
}
