/*
 * Serializable heartbeat request body holding only a device number, which defaults to empty.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatReq(
    val deviceNo: String = "",
)
