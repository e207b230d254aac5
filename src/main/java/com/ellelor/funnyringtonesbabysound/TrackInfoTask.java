package com.ellelor.funnyringtonesbabysound;

import android.os.AsyncTask;

/**
 * The common type of the background readers behind the "Track info" dialog, so a screen can keep and cancel
 * whichever one is running.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
