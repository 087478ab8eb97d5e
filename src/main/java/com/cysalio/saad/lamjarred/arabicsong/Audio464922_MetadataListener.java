package com.cysalio.saad.lamjarred.arabicsong;

// Receives the metadata fetched for the specified item.
final class Audio464922_MetadataListener implements MetadataFetchTask.ResultListener {
    /**
     * The item is fixed when the fetch starts and is handed to loadTrackInfo together with the
     * metadata.
     */
    final Audio464922 activity;
    final AudioItem item;

    Audio464922_MetadataListener(Audio464922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(IcecastMetadata metadata) {
        this.activity.loadTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only these two error codes keep the stream URL on the activity; other failures are
        // dropped.
        if (errorCode == MetadataFetchTask.ERROR_MALFORMED_URL || errorCode == MetadataFetchTask.ERROR_UNPARSABLE) {
            this.activity.lastBadUrl = streamUrl;
        }
    }
}
