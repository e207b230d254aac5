package com.ellelor.funnyringtonesbabysound;

/**
 * Receives the tags read by {@link AssetLoadTask} or {@link StreamLoadTask}, on the main thread.
 */
interface TrackInfoCallback
{
    // The tags, or null when the file could not be read
    void onTrackInfo(TrackInfo info);
}
