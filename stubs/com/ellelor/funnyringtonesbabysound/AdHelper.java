// Stand-in for the ad service: no ad network is built into this app, so no banner is shown.
package com.ellelor.funnyringtonesbabysound;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    /**
     * Would fill the banner container; the stand-in leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    /**
     * Would refresh the banner when the screen restarts; the stand-in does nothing.
     */
    public static void onActivityRestart()
    {
    }
}
