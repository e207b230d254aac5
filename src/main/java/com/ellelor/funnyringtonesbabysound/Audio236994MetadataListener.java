package com.ellelor.funnyringtonesbabysound;

final class Audio236994MetadataListener
   implements MetadataFetchTask.ResultListener {

    Audio236994MetadataListener( final Audio236994 audio, final AudioItem audioitem ) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata trackmetadata ) {
        Audio236994.access$2500( audio, item, trackmetadata );
    }

    @Override
    public final void onMetadataError( final String s, final int i ) {
        switch( i ) {
            case -3:
            case -1:
                audio.lastBadHtml = s;
                break;

            default:
                break;
        }
    }

    private final Audio236994  audio;
    private final AudioItem item;
}
