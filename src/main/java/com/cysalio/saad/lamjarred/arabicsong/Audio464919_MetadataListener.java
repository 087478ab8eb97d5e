package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Metadata callback that shows track info for one audio item on the given screen.
 */
final class Audio464919$16 implements MetadataFetchTask.ResultListener {
	Audio464919$16(final Audio464919 audio464919, final AudioItem audioItemIn) {
		this.audio464919 = audio464919;
		this.audioItemIn = audioItemIn;
	}

	final Audio464919 audio464919;
	final AudioItem audioItemIn;
	
	@Override
	public final void onMetadata(final IcecastMetadata icecastMetadata) {
		audio464919.loadTrackInfo(audioItemIn, icecastMetadata);
	}
	
	@Override
	public final void onError(final String text, final int whatError) {
		// Only these two error codes keep the returned text as the last metadata HTML; other
		// errors are ignored.
		if (whatError == -3 || whatError == -1) {
			audio464919.lastMetadataHtml = text;
		}
	}
}
