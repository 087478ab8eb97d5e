package com.cysalio.saad.lamjarred.arabicsong;

import android.media.MediaMetadataRetriever;

/**
 * The embedded tags of one audio file. A missing tag is "" rather than null, and a file whose tags
 * cannot be read gives a TrackInfo with all four fields empty.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the four tags from a retriever whose data source is already set. */
    static TrackInfo fromRetriever(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * The value for a file whose tags cannot be read.
     */
    static TrackInfo empty() {
        return new TrackInfo("", "", "", "");
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag. Mapping it to "" spares every reader a
        // null check.
        return value != null ? value : "";
    }
}
