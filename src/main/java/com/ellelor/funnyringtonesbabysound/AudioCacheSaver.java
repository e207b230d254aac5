/*
 * Saves a cache table handed over in an intent extra to a private app file and broadcasts the
 * outcome. onHandleIntent writes the map's fields into a Parcel, marshalls the Parcel to bytes and
 * replaces the named file with them, the format AudioCacheLoader reads back. It then broadcasts
 * SAVED, or ERROR when writing fails, echoing the file name.
 */
package com.ellelor.funnyringtonesbabysound;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an {@link AudioCacheMap} to a private app file (a marshalled Parcel), then tells AudioCacheService.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE = "com.ellelor.funnyringtonesbabysound.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.ellelor.funnyringtonesbabysound.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ellelor.funnyringtonesbabysound.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

        boolean saved;
        Parcel parcel = Parcel.obtain();
        try
        {
            // writeToParcel is called directly, not writeParcelable, so no class name precedes the
            // data and AudioCacheLoader can call CREATOR.createFromParcel on the bytes as they
            // are.
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE truncates an earlier file of this name, so each save replaces the whole
            // table.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try
            {
                out.write(parcel.marshall());
            }
            finally
            {
                out.close();
            }
            saved = true;
        }
        catch (IOException e)
        {
            saved = false;
        }
        finally
        {
            parcel.recycle();
        }

        Intent broadcast = new Intent();
        broadcast.setAction(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
