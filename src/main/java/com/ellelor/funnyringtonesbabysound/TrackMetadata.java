package com.ellelor.funnyringtonesbabysound;

/**
 * What a live stream's server reports about the station, read from its status page by {@link MetadataFetchTask}.
 */
final class TrackMetadata
{
    // The one "nothing known" instance; callers compare with it by reference
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    // The values in the order of the server's status page
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty()
    {
        return EMPTY;
    }

    // The current song, "" when none
    String getSongTitle()
    {
        return songTitle;
    }
}
