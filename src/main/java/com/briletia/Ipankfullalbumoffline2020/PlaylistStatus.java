package com.briletia.Ipankfullalbumoffline2020;

/**
 * The steps of AudioplayerPlaylistManager, stored by name in its preferences.
 */
enum PlaylistStatus {
	UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
