package com.galrelin.elder.data.model

import kotlinx.serialization.Serializable

/** One reported fix: GCJ-02 coordinates, accuracy in metres, fix time in epoch millis. */
@Serializable
data class LocPoint(
    val lat: Double,
    val lng: Double,
    val accuracy: Float? = null,
    val time: Long? = null,
)
