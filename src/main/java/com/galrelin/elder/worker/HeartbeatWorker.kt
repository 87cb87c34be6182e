package com.galrelin.elder.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.galrelin.elder.AppContainer
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.api.request.HeartbeatReq
import com.galrelin.elder.data.api.unwrap

/** 定时设备心跳，让家人端知道这台设备在线。 */
class HeartbeatWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = runCatching {
        AppContainer.api.heartbeat(HeartbeatReq(ElderPrefs.getDeviceNo(applicationContext))).unwrap()
    }.fold({ Result.success() }, { Result.retry() })

    companion object {
        const val WORK_NAME = "elder_heartbeat"

        fun enqueue(context: Context) = enqueuePeriodic<HeartbeatWorker>(context, WORK_NAME)
    }
}
