/*
 * Holds the audio cache table, a map from a sound's URI to its CacheItem, with the accessors
 * synchronized on the object. Setters differ in whether they create entries: setStatus and setPath
 * add a missing entry, while setProgress and setAvailable change only existing ones, and getters
 * answer a default for an absent URI. createPath picks a free file name in the cache folder. The
 * table is written to and read back from a Parcel field by field, which AudioCacheSaver and
 * AudioCacheLoader use to keep it in a private file; the status listener is not part of that.
 */
package com.ellelor.funnyringtonesbabysound;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache table (URI -> {@link CacheItem}); parcelled to be saved and loaded.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder for downloaded sounds, relative to the external storage
    private static final String CACHE_FOLDER = "Android/data/com.ellelor.funnyringtonesbabysound/cache";

    /**
     * Keyed by the URI string exactly as given, so two spellings of one address are two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    // Not parcelled
    private AudioCacheStore.StatusListener listener;

    public AudioCacheMap()
    {
    }

    @Override
    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An absent URI gets a new empty CacheItem that is not stored, so changing the returned
        // object leaves the table as it was.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getCacheDirectory()
    {
        // Built from the external storage root on each call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    @Override
    public synchronized void setListener(AudioCacheStore.StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress)
    {
        CacheItem item = items.get(fromUri);
        if (item != null) item.progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
    {
        // setStatus runs first because it creates a missing entry; setProgress alone ignores
        // unknown URIs, so the reverse order would lose the progress for a new URI.
        setStatus(fromUri, status);
        setProgress(fromUri, progress);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status)
    {
        CacheItem item = obtain(fromUri);
        // The listener hears only real changes, and it is called while this object's lock is held,
        // on the caller's thread.
        if (item.state != status)
        {
            item.state = status;
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path)
    {
        // A null argument is stored as "" so getPath and getFileName, which calls length() on the
        // path, get an empty string from this setter instead of null.
        obtain(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available)
    {
        CacheItem item = items.get(fromUri);
        if (item != null) item.available = available;
    }

    @Override
    public synchronized boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized String getFileName(String fromUri)
    {
        String path = getPath(fromUri);
        // Example: a path of /storage/x/cache/song.mp3 gives song.mp3; an absent entry or an empty
        // path gives "".
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Reserves a path in the cache folder for a URI: its last segment (with extension), made unique
     * against existing files and the paths of other entries.
     */
    @Override
    public synchronized String createPath(String id)
    {
        String name = id;
        int end = name.length();
        if (name.indexOf('?') >= 0) end = Math.min(end, name.indexOf('?'));
        if (name.indexOf('#') >= 0) end = Math.min(end, name.indexOf('#'));
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URI ending in '/' gives an empty name and becomes "sound"; a name like ".mp3" becomes
        // "sound.mp3", so the part before the dot is never empty.
        if (name.length() == 0 || name.startsWith(".")) name = "sound" + name;

        int dot = name.lastIndexOf('.');
        // dot > 0 keeps the extension apart for the numbered names; "track.tar.gz" splits into
        // "track.tar" and ".gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File folder = new File(getCacheDirectory());
        File file = new File(folder, name);
        // Counts up until a name is neither on disk nor held by another entry: with "b.mp3" taken
        // it tries "b_1.mp3", then "b_2.mp3" and so on. The path is only chosen here; it counts as
        // taken for later calls once setPath records it for this URI.
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath(), id); n++)
        {
            file = new File(folder, base + "_" + n + extension);
        }
        return file.getAbsolutePath();
    }

    // True when another entry than id holds this path
    private boolean isPathTaken(String path, String id)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The URI's own entry is skipped so the path it already holds does not count against
            // it.
            if (!entry.getKey().equals(id) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    // The entry for a URI, created when absent
    private CacheItem obtain(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // Layout: a count, then per entry the URI, the state name, available as 0 or 1, the path
        // and the progress; createFromParcel reads in exactly this order, so both sides change
        // together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.available ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel source)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++)
            {
                CacheItem item = CacheItem.empty();
                String uri = source.readString();
                // valueOf throws for a name not in CacheItem.CacheState, so renaming or removing a
                // state makes files saved with it fail to load.
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.available = source.readInt() != 0;
                item.path = source.readString();
                item.progress = source.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
