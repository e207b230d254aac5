/*
 * Runnable that removes the activity's dialog 3 and then shows a long toast saying track info
 * could not be obtained.
 */
package com.ellelor.funnyringtonesbabysound;

import android.widget.Toast;

final class Audio236996ShowTrackInfoError implements Runnable
{
	Audio236996ShowTrackInfoError(Audio236996 activity)
	{
		this.activity = activity;
	}

    @Override
    public final void run()
    {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio236996 activity;
}
