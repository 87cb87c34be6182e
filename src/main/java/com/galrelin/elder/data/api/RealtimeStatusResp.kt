/*
 * Realtime-location status; absent fields decode as false and null.
 */
package com.galrelin.elder.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RealtimeStatusResp(
    val realtime: Boolean = false,
    val realtimeUntil: String? = null,
)
