/*
 * Serializable login result: token and userId are required, while familyId, role and nickname fall
 * back to defaults when absent.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class LoginResp(
    val token: String,
    val userId: Long,
    val familyId: Long? = null,
    val role: String = "",
    val nickname: String = ""
)
