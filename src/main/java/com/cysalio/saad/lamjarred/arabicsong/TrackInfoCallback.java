package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Receives the embedded tags read by an AssetFetchTask or a StreamFetchTask, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * Called on the main thread, so it may update views directly.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
