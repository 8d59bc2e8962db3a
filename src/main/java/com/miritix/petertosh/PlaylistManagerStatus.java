/*
 * Constants are grouped by operation (loading, expanding, saving), each with its running and end
 * states, plus UNKNOWN.
 */
package com.miritix.petertosh;

/**
 * Status of a playlist manager's last load, expansion or save, persisted and broadcast by name.
 */
enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
