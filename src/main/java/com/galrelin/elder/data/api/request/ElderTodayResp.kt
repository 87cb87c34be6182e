/*
 * Serializable response that pairs a list of medication plans with a list of medication records.
 */
package com.galrelin.elder.data.api.request

import com.galrelin.elder.data.model.MedicationPlan
import com.galrelin.elder.data.model.MedicationRecord
import kotlinx.serialization.Serializable

/**
 * Both lists default to empty, so a payload missing either key still decodes instead of failing.
 */
@Serializable
data class ElderTodayResp(
    val plans: List<MedicationPlan> = emptyList(),
    val records: List<MedicationRecord> = emptyList()
)
