/*
 * Statuses come in loading, saving and expanding groups, each with an in-progress value, a success
 * value and failure values.
 */
package com.miletia.swordsounds;

/**
 * The state of the playlist manager's last operation, saved by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
