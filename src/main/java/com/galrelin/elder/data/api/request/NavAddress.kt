/*
 * Serializable navigation address with id, name and coordinates; type and address default to empty
 * strings when omitted.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class NavAddress(
    val id: Long,
    val type: String = "",
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val address: String = ""
)
