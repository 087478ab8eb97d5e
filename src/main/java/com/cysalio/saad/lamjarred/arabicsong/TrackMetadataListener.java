package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Passes fetched metadata on to Audio464921 for display.
 */
final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    final Audio464921 audio;
    final AudioItem item;

    TrackMetadataListener(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML; other failures are ignored.
        if (errorType == -3 || errorType == -1) {
            audio.lastBad7Html = html;
        }
    }
}
