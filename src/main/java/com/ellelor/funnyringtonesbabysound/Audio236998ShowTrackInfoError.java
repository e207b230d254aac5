package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236998ShowTrackInfoError implements Runnable
{
	final Audio236998 activity;

	Audio236998ShowTrackInfoError (Audio236998 activity)
	{
		super ();
		this.activity = activity;
	}

	@Override
	public final void run ()
	{
		this.activity.removeDialog (3);
		Toast.makeText (this.activity, R.string.unable_to_get_track_info, 1).show ();
	}
}
