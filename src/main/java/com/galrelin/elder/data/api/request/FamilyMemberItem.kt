/*
 * Serializable family member entry; every field has a default, so decoding accepts missing keys,
 * with ids becoming 0 and phone null.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class FamilyMemberItem(
    val memberId: Long = 0,
    val userId: Long = 0,
    val role: String = "",
    val relation: String = "",
    val phone: String? = null
)
