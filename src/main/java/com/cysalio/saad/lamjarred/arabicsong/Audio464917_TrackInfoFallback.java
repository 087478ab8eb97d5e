/*
 * Runnable that closes the progress dialog, clears the pending track and metadata task, then opens
 * the track-info dialog using only the item's own title and description.
 */
package com.cysalio.saad.lamjarred.arabicsong;

final class Audio464917_TrackInfoFallback implements Runnable {
   @Override
   public final void run() {
      activity.removeDialog(Audio464917.PROGRESS_DIALOG);
      activity.pendingTrack = null;
      activity.metadataLoadTask = null;

      activity.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are set to empty strings, not null, so no value from an
      // earlier track is left in these fields.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";

      activity.trackInfoDescription = item.description;
      activity.trackInfoScrollY = 0;

      activity.trackInfoShowing = true;
      activity.showDialog(Audio464917.TRACK_INFO_DIALOG);
   }

   final Audio464917 activity;
   final AudioItem item;
   Audio464917_TrackInfoFallback(Audio464917 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
