package com.ellelor.funnyringtonesbabysound;

final class Audio236994TrackInfoListener
   implements TrackInfoCallback {

    Audio236994TrackInfoListener( final Audio236994 audio, final AudioItem audioitem ) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackinfo ) {
        audio.removeDialog( 3 );
        Audio236994.access$4400( audio );
        audio.trackInfoTitle = item.title;
        if( trackinfo != null ) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio236994.access$4200( audio );
        audio.showingTrackInfo = true;
        Audio236994.access$4600( audio );
        audio.showDialog( 2 );
    }

    private final Audio236994  audio;
    private final AudioItem item;
}
