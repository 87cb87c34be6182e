package com.galrelin.elder.data.model

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

@Serializable
data class MedicationRecord(
    val id: Long,
    val planId: Long,
    val elderId: Long = 0,
    val scheduledAt: String = "",   // ISO LocalDateTime
    val actualAt: String? = null,
    val status: String = "PENDING",
) {
    /** Epoch millis of the scheduled time (uses system default zone), or null if unparsable */
    fun scheduledEpochMs(): Long? = runCatching {
        // The empty default or a value with an offset or zone suffix fails ISO_LOCAL_DATE_TIME, so
        // it yields null; the system zone is applied only after parsing.
        LocalDateTime.parse(scheduledAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

    /** "HH:mm" portion for display, or the raw value if unparsable */
    fun scheduledHHmm(): String = runCatching {
        // On parse failure scheduledAt is returned unchanged, so the empty default displays as an
        // empty string.
        LocalDateTime.parse(scheduledAt, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrDefault(scheduledAt)
}
