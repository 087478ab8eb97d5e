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
    public final void onTrackInfoReceived(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is visible.
        audio.removeDialog(3);
        Audio464921.clearTrackInfoState(audio);
        audio.trackTitle = item.title;
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // Always blanked here, since TrackInfo supplies no value for it.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio464921.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio464921.refreshTrackInfoView(audio);
        audio.showDialog(2);
    }
}
