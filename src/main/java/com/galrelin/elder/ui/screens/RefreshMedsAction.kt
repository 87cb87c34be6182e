package com.galrelin.elder.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galrelin.elder.AppContainer
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.worker.MedicationAlarmWorker

/** One dose still to take today, as the home card shows it. */
data class MedUiItem(
    val recordId: Long,
    val planId: Long,
    val medicine: String,
    val dosage: String,
    val scheduledAt: String,
    val time: String,
)

private class RefreshMedsAction(val context: Context, val medItems: MutableState<List<MedUiItem>>)

/** The home card's refresh: reloads today's doses and their alarms. */
suspend fun medicationCardAction(context: Context, medItems: MutableState<List<MedUiItem>>) =
    RefreshMedsAction(context, medItems).invoke()

/** Today's PENDING and SNOOZED doses with their plan's medicine, in time order; a failed request throws. */
suspend fun fetchTodayMeds(context: Context): List<MedUiItem> {
    val today = AppContainer.api.elderToday().unwrap() ?: return emptyList()
    val plans = today.plans.associateBy { it.id }
    return today.records
        .filter { it.status == "PENDING" || it.status == "SNOOZED" }
        .sortedBy { it.scheduledAt }
        .map { r ->
            val plan = plans[r.planId]
            MedUiItem(r.id, r.planId, plan?.medicine ?: "药品", plan?.dosage.orEmpty(), r.scheduledAt, r.scheduledHHmm())
        }
}

private suspend fun RefreshMedsAction.invoke() {
    val meds = runCatching { fetchTodayMeds(context) }.getOrNull()
    // A failed fetch yields null, so the previous list is kept.
    medItems.value = meds ?: medItems.value
    // 刷新后同步今日本地提醒，失败时忽略
    runCatching { MedicationAlarmWorker.syncTodayAlarms(context) }
    Toast.makeText(context, if (meds != null) "已刷新" else "网络不好，刷新失败", Toast.LENGTH_SHORT).show()
}
