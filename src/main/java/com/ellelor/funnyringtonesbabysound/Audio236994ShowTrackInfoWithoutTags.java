package com.ellelor.funnyringtonesbabysound;

final class Audio236994ShowTrackInfoWithoutTags
   implements Runnable {

    Audio236994ShowTrackInfoWithoutTags( final Audio236994 audio, final AudioItem audioitem ) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        Audio236994.access$4400( audio );
        Audio236994.access$4600( audio );
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio236994.access$4200( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }

    private final Audio236994  audio;
    private final AudioItem item;
}
