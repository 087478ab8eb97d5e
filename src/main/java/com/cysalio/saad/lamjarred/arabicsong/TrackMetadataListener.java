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
    public final void onDataReceived(TrackMetadata metadata) {
        Audio464921.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onFailure(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML; other failures are ignored.
        if (errorType == -3 || errorType == -1) {
            audio.lastBadHtml = html;
        }
    }
}
