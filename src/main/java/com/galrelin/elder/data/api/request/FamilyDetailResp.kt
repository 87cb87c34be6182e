/*
 * Serializable family record; only familyId lacks a default, so decoded input must supply it,
 * while omitted members become an empty list.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class FamilyDetailResp(
    val familyId: Long,
    val name: String = "",
    val createUserId: Long? = null,
    val members: List<FamilyMemberItem> = emptyList()
)
