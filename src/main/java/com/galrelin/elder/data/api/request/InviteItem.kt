/*
 * Models one invite entry as a data record that kotlinx.serialization can encode and decode.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other missing key falls back to its declared default.
 */
@Serializable
data class InviteItem(
    val id: Long,
    val familyId: Long? = null,
    val familyName: String = "",
    val role: String? = null,
    val inviterId: Long? = null,
    val token: String? = null,
    val expiresAt: String? = null,
)
