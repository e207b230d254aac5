package com.ellelor.funnyringtonesbabysound;

/**
 * Reads the artist, album and year tags of a non-live item given by its address (remote or a local path).
 */
final class StreamLoadTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    StreamLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        return TrackInfo.read(params[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
