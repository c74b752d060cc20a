/*
 * Loading, expanding and saving each have an in-progress state and their outcomes; UNKNOWN covers
 * the rest.
 */
package com.mivorio.dev842139.app993124;

/**
 * What a playlist manager is doing, or how its last request ended. The managers keep it in their
 * preferences and send it with their broadcasts.
 */
enum PlaylistStatus {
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
