package com.melvotix.lagu.judika.lengkap;

/**
 * The status of the playlist managers' load, expansion and save.
 */
public enum PlaylistStatus {
    /**
     * Each group below is one stage: its running state first, then its outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
