/*
 * Declares the operations on the cache table that maps a sound's URI to its CacheItem, the
 * listener told of state changes, and the naming of new cache files; AudioCacheMap implements it.
 */
package com.ellelor.funnyringtonesbabysound;

/**
 * The cache table contract: URI -> {@link CacheItem}.
 */
public interface AudioCacheStore
{
    /**
     * Told whenever the state of an entry changes.
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(AudioCacheStore.StatusListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    /**
     * Takes the URI and answers a free absolute path for its download in the cache directory.
     */
    String createPath(String id);
}
