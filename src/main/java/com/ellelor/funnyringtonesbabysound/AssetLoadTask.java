package com.ellelor.funnyringtonesbabysound;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled sound, given its opened asset descriptor.
 */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        try
        {
            return TrackInfo.read(afd);
        }
        finally
        {
            // The screens hand the descriptor over and never close it
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
