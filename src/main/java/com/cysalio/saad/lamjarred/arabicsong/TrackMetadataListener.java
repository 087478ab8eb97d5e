/*
 * Passes Icecast metadata fetched for an item directly to the activity's showTrackInfo. On failure
 * it may record the stream URL as the activity's last bad URL.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
    final Audio464921 audio;
    final AudioItem item;

    TrackMetadataListener(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata) {
        // The item given at construction is passed along, not anything taken from the metadata.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only these two error codes keep the stream URL; other failures are ignored.
        if (errorCode == MetadataFetchTask.ERROR_MALFORMED_URL || errorCode == MetadataFetchTask.ERROR_UNPARSABLE) {
            audio.lastBadUrl = streamUrl;
        }
    }
}
