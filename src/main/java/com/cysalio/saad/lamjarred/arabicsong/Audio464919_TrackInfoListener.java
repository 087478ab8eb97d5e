package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Shows track info for one item, falling back to empty artist, album and year when none was found.
 */
final class Audio464919$17 implements TrackInfoCallback {
	Audio464919$17(final Audio464919 audio464919, final AudioItem audioItemIn) {
		this.audio464919 = audio464919;
		this.audioItemIn = audioItemIn;
	}

	final Audio464919 audio464919;
	final AudioItem audioItemIn;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown with the new info.
		audio464919.removeDialog(3);
		audio464919.pendingItem = null;
		// The title and description always come from the item, not from the track info.
		audio464919.trackInfoTitle = audioItemIn.title;
		if (trackInfo != null) {
			audio464919.trackInfoArtist = trackInfo.artist;
			audio464919.trackInfoAlbum = trackInfo.album;
			audio464919.trackInfoYear = trackInfo.year;
		} else {
			audio464919.trackInfoArtist = "";
			audio464919.trackInfoAlbum = "";
			audio464919.trackInfoYear = "";
		}
		audio464919.trackInfoShoutcast = "";
		audio464919.trackInfoDescription = audioItemIn.description;
		audio464919.trackInfoScrollY = 0;
		audio464919.showingTrackInfo = true;
		audio464919.metadataTask = null;
		audio464919.showDialog(2);
	}
}
