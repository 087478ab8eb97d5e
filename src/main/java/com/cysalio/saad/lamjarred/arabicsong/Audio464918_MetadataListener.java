package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Result listener for a metadata fetch on one item; it forwards metadata to the activity.
 */
final class Audio464918_MetadataListener implements MetadataFetchTask.ResultListener {
   @Override
   public final void onMetadata(IcecastMetadata im) {
      // Forwards the result for this listener's item unchanged.
      activity.showTrackInfo(item, im);
   }
   @Override
   public final void onError(String streamUrl, int errorCode) {
      // Only these two error codes keep the stream URL for later use; any other error is ignored.
      if (errorCode == MetadataFetchTask.ERROR_MALFORMED_URL || errorCode == MetadataFetchTask.ERROR_UNPARSABLE) {
         activity.lastBadUrl = streamUrl;
      }
   }

   /**
    * Set once in the constructor, so each listener serves a single item's fetch.
    */
   final Audio464918 activity;
   final AudioItem item;
   Audio464918_MetadataListener(Audio464918 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
}
