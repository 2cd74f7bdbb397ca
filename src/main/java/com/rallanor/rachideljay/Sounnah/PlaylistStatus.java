/*
 * Stages of a load, an expand and a save: each has an in-progress value, then a success or error
 * value; load and expand can also be cancelled.
 */
package com.rallanor.rachideljay.Sounnah;

/**
 * Status of a playlist manager's last load, expand or save. The names are stored in preferences
 * and sent in broadcasts.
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
