package com.ellelor.funnyringtonesbabysound;

/**
 * The mode of the player a screen last used.
 */
public enum PlaybackMode
{
    STREAM
}
