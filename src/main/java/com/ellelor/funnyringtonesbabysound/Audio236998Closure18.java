package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236998Closure18 implements Runnable
{
	final Audio236998 activity;

	Audio236998Closure18 (Audio236998 audio236998)
	{
		super ();
		this.activity = audio236998;
	}

	@Override
	public final void run ()
	{
		this.activity.removeDialog (3);
		Toast.makeText (this.activity, R.string.unable_to_get_track_info, 1).show ();
	}
}
