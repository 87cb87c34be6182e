package com.galrelin.elder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galrelin.elder.AppContainer
import com.galrelin.elder.worker.MedicationAlarmWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 服药闹钟到点 -> MedicationAlarmWorker；闹铃页的"已吃"/"稍后提醒"广播 -> 上报反馈（稍后提醒再排 5 分钟后的闹钟）。
 */
class MedicationAlarmReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MedAlarmReceiver"
        const val ACTION_ALARM = "com.galrelin.elder.MED_ALARM"
        const val ACTION_TAKEN = "com.galrelin.elder.MED_TAKEN"
        const val ACTION_SNOOZED = "com.galrelin.elder.MED_SNOOZED"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onReceive(context: Context, intent: Intent) {
        val recordId = intent.getLongExtra(MedicationAlarmWorker.EXTRA_RECORD_ID, -1L)
        val taken = when (intent.action) {
            ACTION_ALARM -> return MedicationAlarmWorker.enqueue(context, recordId)
            ACTION_TAKEN -> true
            ACTION_SNOOZED -> false
            else -> return
        }
        val planId = intent.getLongExtra("extra_plan_id", -1L)
        val scheduledAt = intent.getStringExtra("extra_scheduled_at").orEmpty()
        val pendingResult = goAsync()
        scope.launch {
            try {
                val ok = AppContainer.medicationRepo.feedback(
                    recordId, planId.takeIf { it > 0 }, if (taken) "TAKEN" else "SNOOZED", scheduledAt
                )
                if (ok && !taken) MedicationAlarmWorker.scheduleSnooze(context, recordId)
            } catch (t: Throwable) {
                Log.e(TAG, "服药反馈异常", t)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
