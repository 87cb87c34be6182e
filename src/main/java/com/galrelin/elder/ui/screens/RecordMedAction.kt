/*
 * Reports one dose from the home card as TAKEN or SNOOZED to the medication repository. Only a
 * successful report changes state: a taken dose is removed from medItems, and a snoozed one gets a
 * snooze alarm. A toast tells the elder the outcome either way.
 */
package com.galrelin.elder.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.galrelin.elder.AppContainer
import com.galrelin.elder.worker.MedicationAlarmWorker

/** One dose marked taken ([taken]) or later from the home card. */
private class RecordMedAction(
    val taken: Boolean,
    val item: MedUiItem,
    val context: Context,
    val medItems: MutableState<List<MedUiItem>>,
)

/** The home card's "taken" (checked) and "later" buttons. */
suspend fun medicationToggleAction(checked: Boolean, item: MedUiItem, context: Context, medItems: MutableState<List<MedUiItem>>) =
    RecordMedAction(checked, item, context, medItems).invoke()

private suspend fun RecordMedAction.invoke() {
    val action = if (taken) "TAKEN" else "SNOOZED"
    val ok = AppContainer.medicationRepo.feedback(item.recordId, item.planId, action, item.scheduledAt)
    if (!ok) {
        // 失败时不移除，保持卡片等待重试
        Toast.makeText(context, "网络不好，上报失败，请重试", Toast.LENGTH_LONG).show()
        return
    }
    if (taken) {
        // Filters by recordId, so every entry with that record disappears, not just this instance.
        medItems.value = medItems.value.filter { it.recordId != item.recordId }
    } else {
        // A snoozed dose stays listed; if scheduling the alarm throws, the error is ignored and
        // the success toast still shows.
        runCatching { MedicationAlarmWorker.scheduleSnooze(context, item.recordId) }
    }
    Toast.makeText(context, if (taken) "已记录：已服用" else "5 分钟后再提醒", Toast.LENGTH_SHORT).show()
}
