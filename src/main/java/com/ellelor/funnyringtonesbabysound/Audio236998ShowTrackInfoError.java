/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236998ShowTrackInfoError implements Runnable
{
	final Audio236998 activity;

	Audio236998ShowTrackInfoError (Audio236998 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run ()
	{
		this.activity.removeDialog (Audio236998.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText (this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
