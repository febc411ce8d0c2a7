package com.quavefen.rnaitdefaulter;

/**
 * The playlist managers' status. The names are stored as text, so they must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
