// Stand-in for the ad service: no ad network is built into this app.
package com.ellelor.funnyringtonesbabysound;

/**
 * When InterstitialHelperBase runs its pending action.
 */
public final class AdState
{
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_ERROR = 2;
    public static final int ON_DISMISS = 3;
}
