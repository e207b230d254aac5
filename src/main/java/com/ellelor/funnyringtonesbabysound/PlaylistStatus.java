package com.ellelor.funnyringtonesbabysound;

/**
 * Status of a playlist manager, stored by name in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * Stored by name, so renaming or removing a constant makes stored values fail to load with
     * valueOf.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
