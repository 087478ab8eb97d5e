package com.cysalio.saad.lamjarred.arabicsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the embedded tags of a bundled asset, opened by the caller with AssetManager.openFd, and
 * hands them to the callback on the main thread unless the task was cancelled. The descriptor is
 * closed when the tags have been read.
 */
final class AssetFetchTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements MetadataTask {
    /**
     * Cleared on cancel, so a cancelled task never calls back into its screen.
     */
    private TrackInfoCallback callback;

    AssetFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; its offset and length pick the asset out of the
        // packed file.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.fromRetriever(retriever);
        } catch (RuntimeException e) {
            // An asset the retriever cannot read has no tags to show.
            return TrackInfo.empty();
        } finally {
            StreamFetchTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing was written; the tags are already read.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Both checks keep a cancelled or detached task from reaching the callback.
        if (!isCancelled() && this.callback != null) {
            this.callback.onTrackInfo(trackInfo);
        }
    }

    @Override
    protected void onCancelled() {
        this.callback = null;
    }
}
