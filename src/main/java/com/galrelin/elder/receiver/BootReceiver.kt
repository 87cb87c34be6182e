/*
 * Re-arms the app's background work after a boot, including the locked boot before unlock, or
 * after this package is replaced. The location and heartbeat workers are enqueued synchronously
 * inside onReceive. goAsync then keeps the broadcast open while a coroutine on the Default
 * dispatcher fetches today's medication records and schedules alarms for those still due. The
 * pending result is finished in finally, so it is released whether the fetch succeeds, returns
 * early or throws.
 */
package com.galrelin.elder.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.galrelin.elder.AppContainer
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.worker.HeartbeatWorker
import com.galrelin.elder.worker.LocationWorker
import com.galrelin.elder.worker.MedicationAlarmWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 开机/应用升级自启动：设备重启或应用更新后立即重新注册定时 Worker，恢复上报。
 *
 * 服药提醒闹钟恢复：设备重启后 AlarmManager 闹钟默认清空，需在此重新注册。
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    // 异步任务使用的协程作用域，SupervisorJob 使单个任务失败不影响其他任务。
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.i(TAG, "收到广播: $action")
        when (action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // 立即补注册定时 Worker
                LocationWorker.enqueue(context)
                HeartbeatWorker.enqueue(context)
                // 重注册服药提醒闹钟：设备重启后 AlarmManager 清空，需重新排期
                // 使用 goAsync + PendingResult 将网络请求作为异步任务执行。
                val pendingResult = goAsync()
                scope.launch {
                    try {
                        scheduleMedicationAlarms(context)
                    } catch (t: Throwable) {
                        Log.e(TAG, "BootReceiver 异步任务异常", t)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    /**
     * 从服务端拉取今日用药记录，为每条 PENDING/SNOOZED 且时间未到的记录注册闹钟。
     */
    private suspend fun scheduleMedicationAlarms(context: Context) {
        // A stored user id of zero or less counts as logged out, so no network call is made and no
        // alarms are set.
        if (ElderPrefs.getUserId(context) <= 0) {
            Log.w(TAG, "未登录，跳过服药闹钟注册")
            return
        }
        // Any exception from the request or from unwrap becomes null here, and the method then
        // returns without scheduling anything.
        val resp = runCatching { AppContainer.api.elderToday().unwrap() }.getOrNull() ?: return
        val now = System.currentTimeMillis()
        resp.records
            .filter { it.status == "PENDING" || it.status == "SNOOZED" }
            .forEach { record ->
                val triggerAt = record.scheduledEpochMs() ?: return@forEach
                // Only strictly future times are scheduled. For example, a dose due at 08:00 gets
                // no alarm after a reboot at 08:05.
                if (triggerAt > now) {
                    MedicationAlarmWorker.scheduleSingleAlarm(context, record.id, triggerAt)
                }
            }
    }
}
