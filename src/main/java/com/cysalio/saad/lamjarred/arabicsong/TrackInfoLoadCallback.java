package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Fills the activity's track fields from the loaded info, then shows the info dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio464920 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio464920 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo i) {
	// Dialog 3 is removed before dialog 2 is shown.
	activity.removeDialog(3);
	activity.pendingItem = null;

	activity.trackTitle = item.title;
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
	activity.metadataTask = null;
	activity.showDialog(2);			    
    }
}
