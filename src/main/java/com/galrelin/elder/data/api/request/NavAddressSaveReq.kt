/*
 * Serializable save payload linking a named, typed lat/lng location to a family id; only address
 * may be omitted.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class NavAddressSaveReq(
    val familyId: Long,
    val type: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val address: String = ""
)
