/*
 * Fills the activity's track-info fields from a fetched TrackInfo and the item's own title and
 * description, then replaces the progress dialog with the track info dialog and clears the pending
 * item and finished metadata task.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class Audio464919_TrackInfoListener implements TrackInfoCallback {
	Audio464919_TrackInfoListener(final Audio464919 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio464919 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The progress dialog is closed before the track info dialog is shown with the new info.
		activity.removeDialog(Audio464919.DIALOG_GETTING_TRACK_INFO);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.metadataTask = null;
		activity.showDialog(Audio464919.DIALOG_TRACK_INFO);
	}
}
