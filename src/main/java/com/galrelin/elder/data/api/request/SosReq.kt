/*
 * Serializable request body with an elder id, coordinates, and a description that defaults to
 * empty.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class SosReq(val elderId: Long, val lat: Double, val lng: Double, val desc: String = "")
