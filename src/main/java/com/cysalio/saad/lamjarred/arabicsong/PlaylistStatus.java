package com.cysalio.saad.lamjarred.arabicsong;

/**
 * Status of a playlist manager's last request. The managers store the constant's name in their
 * shared preferences and read it back with valueOf, so the names must never change.
 */
public enum PlaylistStatus {
    /**
     * Only the name is stored, so constants may be added or reordered without breaking stored
     * values.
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
