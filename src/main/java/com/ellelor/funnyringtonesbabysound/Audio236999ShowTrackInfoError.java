/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236999ShowTrackInfoError implements Runnable {
  Audio236999ShowTrackInfoError( Audio236999 activity ) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog( Audio236999.DIALOG_GETTING_TRACK_INFO );

    Toast.makeText( this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
        .show();
  }

  final Audio236999 activity;
}
