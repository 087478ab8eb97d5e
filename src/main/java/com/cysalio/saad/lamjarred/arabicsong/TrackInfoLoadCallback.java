/*
 * Callback that fills the activity's track fields from a TrackInfo result, or with blanks when it
 * is null, then shows the track info dialog.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio464920 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio464920 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo i) {
	// The progress dialog is removed before the track info dialog is shown.
	activity.removeDialog(Audio464920.PROGRESS_DIALOG);
	activity.pendingItem = null;

	activity.trackTitle = item.title;
	// A null result leaves artist, album and year empty, but the title and description from the
	// item are still shown.
	if (i != null) {
	    activity.trackArtist = i.artist;
	    activity.trackAlbum = i.album;
	    activity.trackYear = i.year;
	} else {
	    activity.trackArtist = "";
	    activity.trackAlbum = "";
	    activity.trackYear = "";
	}
	activity.trackShoutcast = "";			    
	activity.trackDescription = item.description;

	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	// Cleared so the activity no longer holds a finished metadata task.
	activity.metadataTask = null;
	activity.showDialog(Audio464920.TRACK_INFO_DIALOG);			    
    }
}
