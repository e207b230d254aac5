package com.ellelor.funnyringtonesbabysound;

/**
 * Keeps the tick that toggles the current-time view's visibility. It does not start by itself.
 */
public final class Blinker
{
    private final Runnable tick;

    public Blinker(Runnable tick)
    {
        this.tick = tick;
    }
}
