/*
 * Shows the track info dialog for an item using only the item's own title and description, with
 * artist, album, year and the Shoutcast field left blank. It first dismisses the progress dialog
 * and clears the pending fetch references.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class TrackInfoFallbackTask implements Runnable {
    final Audio464921 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio464921.DIALOG_GETTING_TRACK_INFO);
        audio.gettingTrackInfo = null;
        // Here the task field is cleared before the fields are filled, unlike TrackInfoListener,
        // which clears it after.
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        // The showing flag is set before showDialog, in the same order TrackInfoListener uses.
        audio.showingTrackInfo = true;
        audio.showDialog(Audio464921.DIALOG_TRACK_INFO);
    }
}
