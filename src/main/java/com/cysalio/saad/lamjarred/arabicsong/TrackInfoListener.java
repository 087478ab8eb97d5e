package com.cysalio.saad.lamjarred.arabicsong;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio464921 audio;
    final AudioItem item;

    TrackInfoListener(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows track info, using blank fields when info is null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
        audio.removeDialog(3);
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
        // Always blanked here, since TrackInfo supplies no value for it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
