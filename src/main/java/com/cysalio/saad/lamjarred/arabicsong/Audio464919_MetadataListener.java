package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Metadata callback that shows track info for one audio item on the given screen.
 */
final class Audio464919_MetadataListener implements MetadataFetchTask.ResultListener {
	Audio464919_MetadataListener(final Audio464919 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Set once in the constructor, so each listener serves a single item's fetch.
	 */
	final Audio464919 activity;
	final AudioItem item;
	
	@Override
	public final void onMetadata(final IcecastMetadata icecastMetadata) {
		// Forwards the result for this listener's item unchanged.
		activity.loadTrackInfo(item, icecastMetadata);
	}
	
	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only these two error codes keep the stream URL as the last bad URL; other errors are
		// ignored.
		if (errorCode == MetadataFetchTask.ERROR_MALFORMED_URL || errorCode == MetadataFetchTask.ERROR_UNPARSABLE) {
			activity.lastBadUrl = streamUrl;
		}
	}
}
