package com.dev.app.hala.turq;

/**
 * What a playlist manager last did with its playlist. The managers store name() in their
 * preferences and read it back with valueOf, so these names are a persisted format.
 */
public enum PlaylistStatus {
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
