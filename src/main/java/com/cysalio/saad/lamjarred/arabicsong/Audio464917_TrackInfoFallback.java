package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Fallback when no track info is fetched: it shows the dialog with only the item's title and
 * description.
 */
final class Audio464917$18 implements Runnable {
   @Override
   public final void run() {
      this$0.removeDialog(3);
      this$0.pendingTrack = null;
      this$0.metadataLoadTask = null;

      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";

      this$0.trackInfoDescription = val$item.description;
      this$0.trackInfoScrollY = 0;

      this$0.trackInfoShowing = true;
      this$0.showDialog(2);
   }

   final Audio464917 this$0;
   final AudioItem val$item;
   Audio464917$18(Audio464917 activity, AudioItem item) {
      this.this$0 = activity;
      val$item = item;
   }
}
