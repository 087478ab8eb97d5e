package com.cysalio.saad.lamjarred.arabicsong;

/**
 * The status of a live stream as its SHOUTcast server reports it on the 7.html status page.
 * streamStatus is 0 while the stream is offline. empty() stands for "no status" and is compared
 * by reference, so it always returns the same object.
 */
final class IcecastMetadata {
    /**
     * All zeros with an empty title. streamStatus 0 makes the empty status read as offline.
     */
    private static final IcecastMetadata EMPTY = new IcecastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    IcecastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle() never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static IcecastMetadata empty() {
        return EMPTY;
    }

    /** The current song title, "" when the server sent none. */
    String getSongTitle() {
        return this.songTitle;
    }
}
