/*
 * Loads a saved cache table in the background and reports the result by broadcast. onHandleIntent
 * takes the file name from the intent, reads the whole private file into memory, unmarshalls it
 * into a Parcel and rebuilds the map with AudioCacheMap.CREATOR. It sends LOADED carrying the map
 * when that works, an absent file included, and ERROR without a map when reading or parsing
 * throws.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads an {@link AudioCacheMap} written by {@link AudioCacheSaver}; a missing file gives a new empty map.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE = "com.ellelor.funnyringtonesbabysound.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.ellelor.funnyringtonesbabysound.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.ellelor.funnyringtonesbabysound.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;

        // getFileStreamPath resolves the name in the same private files folder that openFileInput
        // here and openFileOutput in AudioCacheSaver use, so the existence check and the read see
        // one file.
        File file = getFileStreamPath(fileName);
        if (!file.exists())
        {
            // first run: nothing saved yet
            cache = new AudioCacheMap();
        }
        else
        {
            Parcel parcel = Parcel.obtain();
            try
            {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(openFileInput(fileName));
                try
                {
                    in.readFully(data);
                }
                finally
                {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data; without rewinding,
                // createFromParcel would start reading past the content.
                parcel.setDataPosition(0);
                // Fields are read in the order AudioCacheMap.writeToParcel wrote them; a state
                // name that CacheItem.CacheState.valueOf doesn't know throws
                // IllegalArgumentException, which the RuntimeException catch turns into an ERROR
                // broadcast.
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            catch (IOException | RuntimeException e)
            {
                // unreadable file: cache stays null, ERROR is sent
            }
            finally
            {
                parcel.recycle();
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed in both outcomes so a receiver can tell which table the reply is
        // about.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcast);
    }
}
