// Stand-in for the ad service: no ad network is built into this app.
package com.ellelor.funnyringtonesbabysound;

public final class AdManager
{
    /**
     * Called when an interstitial cycle ends; the stand-in does nothing.
     */
    public static void onInterstitialDone()
    {
    }
}
