package com.ellelor.funnyringtonesbabysound;

/**
 * One entry of the audio cache table.
 */
public class CacheItem
{
    /**
     * Download and playback state of a cache entry.
     */
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // Current state
    public CacheState state = CacheState.NONE;

    // True when the downloaded file is present locally
    public boolean available;

    // Local file path, "" when none
    public String path = "";

    // Progress value
    public int progress;

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
