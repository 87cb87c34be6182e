/*
 * Serializable request body describing a device by number, brand, model and OS version; pushToken
 * defaults to null, so callers may omit it.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterReq(
    val deviceNo: String,
    val brand: String,
    val model: String,
    val osVersion: String,
    val pushToken: String? = null
)
