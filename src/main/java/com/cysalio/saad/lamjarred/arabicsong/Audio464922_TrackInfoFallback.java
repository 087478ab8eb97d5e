/*
 * Runnable that removes dialog 3, clears pendingTrackInfoForItem and trackInfoTask, and sets the
 * artist, album, year and shoutcast fields to empty strings. It then resets the scroll position to
 * zero and sets showingTrackInfo before calling showDialog(2).
 */
package com.cysalio.saad.lamjarred.arabicsong;

// Shows the track info dialog with only the title and description of the specified item.
final class Audio464922_TrackInfoFallback implements Runnable {
    final Audio464922 activity;
    final AudioItem item;

    Audio464922_TrackInfoFallback(Audio464922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTrackInfoForItem = null;
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
