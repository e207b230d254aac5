package com.ellelor.funnyringtonesbabysound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The artist, album and year tags of a file; each may be null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a bundled asset (an AssetFileDescriptor) or of an address (a String, remote or a local path).
     * Returns null when the source can't be read.
     */
    static TrackInfo read(Object source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (source instanceof AssetFileDescriptor)
            {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            else
            {
                String address = (String) source;
                if (address.startsWith("http://") || address.startsWith("https://"))
                {
                    retriever.setDataSource(address, new HashMap<String, String>());
                }
                else
                {
                    retriever.setDataSource(address);
                }
            }
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (RuntimeException e)
        {
            // Not a source the retriever can read
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing left to free
            }
        }
    }
}
