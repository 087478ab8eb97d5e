/*
 * Receives fetched track info for an item and fills the activity's track info fields, then shows
 * the track info dialog. When info is null, artist, album and year fall back to empty strings,
 * while the title and description always come from the item.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio464921 audio;
    final AudioItem item;

    TrackInfoListener(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info dialog is shown, so only one of them
        // is visible.
        audio.removeDialog(Audio464921.DIALOG_GETTING_TRACK_INFO);
        audio.gettingTrackInfo = null;
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is blank here whether or not info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The task reference is cleared only after every field is filled, just before the dialog
        // opens.
        audio.trackInfoTask = null;
        audio.showDialog(Audio464921.DIALOG_TRACK_INFO);
    }
}
