package com.galrelin.elder.ui.screens

import android.widget.Toast
import com.galrelin.elder.worker.MedicationAlarmWorker

private suspend fun RefreshMedsAction.invoke() {
    val meds = runCatching { fetchTodayMeds(context) }.getOrNull()
    // A failed fetch yields null, so the previous list is kept.
    medItems.value = meds ?: medItems.value
    // 刷新后同步今日本地提醒，失败时忽略
    runCatching { MedicationAlarmWorker.syncTodayAlarms(context) }
    Toast.makeText(context, "已刷新", Toast.LENGTH_SHORT).show()
}
