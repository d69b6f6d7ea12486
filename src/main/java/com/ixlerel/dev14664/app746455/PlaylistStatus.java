/*
 * Constants are stored by name, so renaming one leaves stored values that no longer match any
 * constant; adding constants is harmless.
 */
package com.ixlerel.dev14664.app746455;

/**
 * What a playlist manager is doing or last did. Stored by name under "STATUS" in the manager's
 * preferences and sent with its broadcasts.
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
