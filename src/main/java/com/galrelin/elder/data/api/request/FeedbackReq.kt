/*
 * Serializable request body that reports a status for a record; the plan id is optional.
 */
package com.galrelin.elder.data.api.request

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackReq(
    val recordId: Long,
    val planId: Long? = null,
    val scheduledAt: String,
    val status: String,
)
