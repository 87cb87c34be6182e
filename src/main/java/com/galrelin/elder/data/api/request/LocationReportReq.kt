/*
 * Serializable request body carrying an elder's location points; battery and lastActiveAt default
 * to null when omitted.
 */
package com.galrelin.elder.data.api.request

import com.galrelin.elder.data.model.LocPoint
import kotlinx.serialization.Serializable

@Serializable
data class LocationReportReq(
    val elderId: Long,
    val points: List<LocPoint>,
    val battery: Int? = null,
    val lastActiveAt: String? = null,
)
