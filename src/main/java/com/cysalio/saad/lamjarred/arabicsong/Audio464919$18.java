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
		Audio464919.clearTrackInfo(audio464919);
		// Refreshed before the fields are filled; the later showDialog presents the filled values.
		Audio464919.refreshTrackInfoDisplay(audio464919);
		audio464919.trackInfoTitle = audioItemIn.title;
		audio464919.trackInfoArtist = "";
		audio464919.trackInfoAlbum = "";
		audio464919.trackInfoYear = "";
		audio464919.trackInfoShoutcast = "";
		audio464919.trackInfoDescription = audioItemIn.description;
		Audio464919.prepareTrackInfo(audio464919);
		audio464919.showingTrackInfo = true;
		audio464919.showDialog(2);
	}
}
