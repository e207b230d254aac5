package com.ellelor.funnyringtonesbabysound;

/**
 * The canvas's maximum bitmap size, stored by MaxTextureSizeLinearLayout on its first hardware-accelerated draw.
 */
public final class TextureLimits
{
    static int maxWidth;
    static int maxHeight;
}
