package com.ellelor.funnyringtonesbabysound;

import android.content.Context;

/**
 * Supplies the name used in the default share text ("Listening to <name>").
 */
public final class StationNameHelper
{
    /**
     * Index of the name to share. The app has one name, at index 0.
     */
    public static int getStationIndex(Context context)
    {
        return 0;
    }

    /**
     * The display name for the share text: the application label, for every index.
     */
    public static String getStationName(Context context, int index)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
