package com.ellelor.funnyringtonesbabysound;

import java.util.Locale;

/**
 * Formats elapsed playback time.
 */
public final class TimeFormat
{
    /**
     * msecs as m:ss, or h:mm:ss from one hour up; negative gives 0:00.
     */
    public static String format(int msecs)
    {
        int totalSeconds = msecs > 0 ? msecs / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
