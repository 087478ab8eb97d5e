package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Track info callback: it replaces the progress dialog with the track info dialog.
 */
final class Audio464918$17 implements TrackInfoCallback {
   @Override
   public final void onTrackInfo(TrackInfo ti) {
      // The progress dialog is removed before the fields are filled and the info dialog is shown.
      this$0.removeDialog(3);
      this$0.pendingItem = null;

      this$0.trackInfoTitle = val$item.title;

      // A null result still shows the dialog, with the title and description taken from the item
      // and empty fields for the rest.
      if (ti != null) {
         this$0.trackInfoArtist = ti.artist;
         this$0.trackInfoAlbum = ti.album;
         this$0.trackInfoYear = ti.year;
      } else {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";

      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;

      // The flag is set before showDialog so that state is already marked as showing when the
      // dialog is built.
      this$0.showingTrackInfo = true;
      this$0.metadataTask = null;
      //noinspection deprecation
      this$0.showDialog(2);
   }


   final Audio464918 this$0;
   final AudioItem val$item;
   Audio464918$17(Audio464918 activity, AudioItem item) {
      this.this$0 = activity;
      val$item = item;
   }
}
