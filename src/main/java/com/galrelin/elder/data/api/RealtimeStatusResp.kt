package com.galrelin.elder.data.api

/**
 * Absent fields decode to not realtime, with realtimeUntil kept as unparsed text.
 */
data class RealtimeStatusResp(
    val realtime: Boolean = false,
    val realtimeUntil: String? = null,
)
