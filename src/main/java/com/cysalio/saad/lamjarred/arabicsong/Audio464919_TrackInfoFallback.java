package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Shows track info built only from the item itself, without looking up metadata.
 */
final class Audio464919$18 implements Runnable {
	Audio464919$18(final Audio464919 audio464919, final AudioItem audioItemIn) {
		this.audio464919 = audio464919;
		this.audioItemIn = audioItemIn;
	}

	final Audio464919 audio464919;
	final AudioItem audioItemIn;

	@Override
	public final void run() {
		// no track metadata available: show only the item's own title and description
		audio464919.removeDialog(3);
		audio464919.pendingItem = null;
		// The finished task is dropped before the fields are filled.
		audio464919.metadataTask = null;
		audio464919.trackInfoTitle = audioItemIn.title;
		audio464919.trackInfoArtist = "";
		audio464919.trackInfoAlbum = "";
		audio464919.trackInfoYear = "";
		audio464919.trackInfoShoutcast = "";
		audio464919.trackInfoDescription = audioItemIn.description;
		audio464919.trackInfoScrollY = 0;
		audio464919.showingTrackInfo = true;
		audio464919.showDialog(2);
	}
}
