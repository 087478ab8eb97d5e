/*
 * Shows the track info dialog using only the item's title and description. It closes the progress
 * dialog, clears the pending item and metadata task, and blanks the other fields before showing
 * the dialog.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio464920 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio464920 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void run() {
	activity.removeDialog(Audio464920.PROGRESS_DIALOG);
	activity.pendingItem = null;

	activity.metadataTask = null;
	
	activity.trackTitle = item.title;
	activity.trackArtist = "";
	activity.trackAlbum = "";
	activity.trackYear = "";
	activity.trackShoutcast = "";
	activity.trackDescription = item.description;
	
	// Resets the scroll position so the dialog opens at the top.
	activity.trackInfoScrollY = 0;

	activity.showingTrackInfo = true;
	activity.showDialog(Audio464920.TRACK_INFO_DIALOG);
    }
}
