/*
 * Holds one medication plan record for kotlinx serialization, keeping dose times as a JSON array
 * string that timeList decodes on each call.
 */
package com.galrelin.elder.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class MedicationPlan(
    val id: Long,
    val familyId: Long = 0,
    val elderId: Long = 0,
    val medicine: String = "",
    val dosage: String = "",
    val usageRule: String = "",
    val imageUrl: String? = null,
    val times: String = "[]",
    val frequency: String = "DAILY",
    val startDate: String = "",
    val endDate: String? = null,
    val enabled: Boolean = true
) {
    /**
     * A malformed string, a non-array value or a non-primitive element yields an empty list
     * instead of throwing; ["08:00","20:00"] gives 08:00 and 20:00 unquoted.
     */
    fun timeList(): List<String> = try {
        Json.parseToJsonElement(times).jsonArray.map { it.jsonPrimitive.content }
    } catch (e: Throwable) { emptyList() }
}
