package com.galrelin.elder.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.galrelin.elder.service.reportLocation
import java.util.concurrent.TimeUnit

/** 定时位置上报：前台服务被系统杀掉时仍能按周期上报。 */
class LocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result =
        if (reportLocation(applicationContext)) Result.success() else Result.retry()

    companion object {
        const val WORK_NAME = "elder_location_report"

        fun enqueue(context: Context) = enqueuePeriodic<LocationWorker>(context, WORK_NAME)
    }
}

/** Every 15 minutes (WorkManager's shortest period); a second call keeps the work already queued. */
internal inline fun <reified W : ListenableWorker> enqueuePeriodic(context: Context, name: String) {
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        name,
        ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequestBuilder<W>(15, TimeUnit.MINUTES).build(),
    )
}
