/*
 * Names the steps and outcomes of loading, expanding and saving a playlist; since the values are
 * stored and sent by name, renaming a constant breaks existing values.
 */
package com.mivorio.dev893587.app1028214;

/**
 * Where a screen's playlist manager stands with its playlist. The managers store it by name in
 * their SharedPreferences and send it by name in their broadcasts.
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
