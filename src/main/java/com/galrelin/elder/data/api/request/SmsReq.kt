/*
 * Serializable request body that carries a single phone number string.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class SmsReq(val phone: String)
