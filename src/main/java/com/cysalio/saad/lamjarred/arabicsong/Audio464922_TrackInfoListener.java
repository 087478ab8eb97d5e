/*
 * Callback that fills the activity's track-info fields from the item and the loaded TrackInfo,
 * then removes dialog 3 and shows dialog 2.
 */
package com.cysalio.saad.lamjarred.arabicsong;

// Shows the track info dialog once the TrackInfo for the specified item is loaded.
final class Audio464922_TrackInfoListener implements TrackInfoCallback {
    final Audio464922 activity;
    final AudioItem item;

    Audio464922_TrackInfoListener(Audio464922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoForItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings so no value from an earlier item remains.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always set to an empty string here, and both
        // pendingTrackInfoForItem and trackInfoTask are cleared before showDialog(2), as in the
        // fallback runnable.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoTask = null;
        this.activity.showDialog(2);
    }
}
