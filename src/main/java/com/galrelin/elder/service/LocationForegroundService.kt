package com.galrelin.elder.service

/**
 * The log tag is private to this file, so it cannot clash with other top-level TAG constants.
 */
private const val TAG = "LocationFgService"
