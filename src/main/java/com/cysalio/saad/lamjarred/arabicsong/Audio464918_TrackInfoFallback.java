/*
 * Runnable that removes dialog 3, clears the pending item and metadata task, fills the activity's
 * track-info fields from the item's title and description, then shows dialog 2.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class Audio464918_TrackInfoFallback implements Runnable {
   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.pendingItem = null;
      activity.metadataTask = null;

      activity.trackInfoTitle = item.title;
      // The fields the item cannot supply are set to empty strings, not null.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";

      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }

   final Audio464918 activity;
   final AudioItem item;
   Audio464918_TrackInfoFallback(Audio464918 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
