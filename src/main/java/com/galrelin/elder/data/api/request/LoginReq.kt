/*
 * Serializable login request body pairing a phone number with a code.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(
    val phone: String,
    val code: String,
)
