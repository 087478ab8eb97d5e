package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Passes fetched metadata to the activity for the item given at construction.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Audio464920 activity;
    final AudioItem item;
    MetadataResultListener(Audio464920 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }
    @Override
    public final void onMetadata(IcecastMetadata metadata) {
	activity.showTrackInfo(item, metadata);	
    }
    @Override
    public final void onError(final String streamUrl,
     final int errorCode) {
	// Only these two codes keep the stream URL on the activity; all other errors are ignored.
	if ((errorCode == MetadataFetchTask.ERROR_MALFORMED_URL)
	    || (errorCode == MetadataFetchTask.ERROR_UNPARSABLE)) {
	    activity.lastBadUrl = streamUrl;
	}
    }
}
