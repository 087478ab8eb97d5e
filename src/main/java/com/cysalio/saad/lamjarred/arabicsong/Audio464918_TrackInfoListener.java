/*
 * Callback for a TrackInfo lookup: it removes dialog 3, clears the pending item and metadata task,
 * takes artist, album and year from the result and title and description from the item, then shows
 * dialog 2.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class Audio464918_TrackInfoListener implements TrackInfoCallback {
   @Override
   public final void onTrackInfo(TrackInfo ti) {
      activity.removeDialog(3);
      activity.pendingItem = null;

      activity.trackInfoTitle = item.title;

      // With a null result these three fields become empty strings, so dialog 2 still opens.
      if (ti != null) {
         activity.trackInfoArtist = ti.artist;
         activity.trackInfoAlbum = ti.album;
         activity.trackInfoYear = ti.year;
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";

      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.metadataTask = null;
      //noinspection deprecation
      activity.showDialog(2);
   }


   final Audio464918 activity;
   final AudioItem item;
   Audio464918_TrackInfoListener(Audio464918 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
