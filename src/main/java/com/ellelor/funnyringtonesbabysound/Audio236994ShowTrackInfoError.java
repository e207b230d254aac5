package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236994ShowTrackInfoError
   implements Runnable {

    Audio236994ShowTrackInfoError( final Audio236994 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog( 3 );
        Toast.makeText( audio, R.string.unable_to_get_track_info, 1 ).show();
    }

    private final Audio236994 audio;
}
