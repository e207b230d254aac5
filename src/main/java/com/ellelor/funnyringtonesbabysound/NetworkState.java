package com.ellelor.funnyringtonesbabysound;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Context-free environment checks for the audio cache.
 */
final class NetworkState
{
    private NetworkState()
    {
    }

    /**
     * True when downloaded copies can be used: the external storage holding the cache folder is mounted.
     */
    static boolean isCachingAllowed()
    {
        // Only MEDIA_MOUNTED counts; read-only media do not allow caching.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when some non-loopback network interface is up, so a download may start.
     */
    static boolean isDownloadAllowed()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up does not prove the server can be reached, so a download
                // can still fail.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        }
        catch (SocketException e)
        {
            // no interfaces readable: treat as offline
        }
        return false;
    }
}
