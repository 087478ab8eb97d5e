package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Shows the item's own title and description, with every other field blank.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio464921 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio464921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio464921.clearTrackInfoState(audio);
        // Here the view is refreshed before the fields are filled, unlike TrackInfoListener, which
        // refreshes after.
        Audio464921.refreshTrackInfoView(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        Audio464921.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
