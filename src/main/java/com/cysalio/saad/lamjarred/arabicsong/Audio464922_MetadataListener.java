package com.cysalio.saad.lamjarred.arabicsong;

// Receives the metadata fetched for the specified item.
final class Audio464922$16 implements MetadataFetchTask.ResultListener {
    final /* synthetic */ Audio464922 activity;
    final /* synthetic */ AudioItem item;

    Audio464922$16(Audio464922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.cysalio.saad.lamjarred.arabicsong.MetadataFetchTask.ResultListener
    public final void onMetadata(IcecastMetadata metadata) {
        this.activity.loadTrackInfo(this.item, metadata);
    }

    @Override // com.cysalio.saad.lamjarred.arabicsong.MetadataFetchTask.ResultListener
    public final void onError(String html, int httpResponseCode) {
        // Only response codes -3 and -1 keep the returned HTML on the activity; other failures are
        // dropped.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            this.activity.lastMetadataHtml = html;
        }
    }
}
