package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Shows track info built only from the item itself, without looking up metadata.
 */
final class Audio464919_TrackInfoFallback implements Runnable {
	Audio464919_TrackInfoFallback(final Audio464919 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio464919 activity;
	final AudioItem item;

	@Override
	public final void run() {
		// no track metadata available: show only the item's own title and description
		activity.removeDialog(Audio464919.DIALOG_GETTING_TRACK_INFO);
		// The pending item is cleared so the fetch counts as finished.
		activity.pendingItem = null;
		// The finished task is dropped before the fields are filled.
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		// Empty strings rather than null, because these fields have no source here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog, so the dialog is already marked as showing when it is
		// built.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio464919.DIALOG_TRACK_INFO);
	}
}
