package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Result listener for a metadata fetch on one item; it forwards metadata to the activity.
 */
final class Audio464917$16 implements MetadataFetchTask.ResultListener {
   @Override
   public final void onMetadata(IcecastMetadata im) {
      this$0.loadTrackInfo(val$item, im);
   }
   @Override
   public final void onError(String html, int metadataSource) {
      // Only these two source codes store the HTML for later use; any other source is ignored.
      if (metadataSource == -3 || metadataSource == -1) {
         this$0.lastHtml = html;
      }
   }

   final Audio464917 this$0;
   final AudioItem val$item;
   Audio464917$16(Audio464917 activity, AudioItem item) {
      this.this$0 = activity;
      val$item = item;
   }
}
