package com.galrelin.elder.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.galrelin.elder.AppContainer
import com.galrelin.elder.ElderApp
import com.galrelin.elder.R
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.LocationHelper
import com.galrelin.elder.data.api.unwrap
import com.galrelin.elder.data.model.LocPoint
import com.galrelin.elder.sensor.FallDetector
import com.galrelin.elder.ui.FallAlarmActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The log tag is private to this file, so it cannot clash with other top-level TAG constants.
 */
private const val TAG = "LocationFgService"

/**
 * 定位守护前台服务：常驻通知，定时上报位置（家人开启实时定位时更频繁），并运行活跃记录与跌倒检测。
 */
class LocationForegroundService : LifecycleService() {

    private lateinit var tracker: ActivityTracker
    private lateinit var fallDetector: FallDetector

    override fun onCreate() {
        super.onCreate()
        val notification = NotificationCompat.Builder(this, ElderApp.CHANNEL_LOCATION_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(getString(R.string.loc_notif_title))
            .setContentText(getString(R.string.loc_notif_text))
            .setOngoing(true)
            .build()
        startForeground(NOTIF_ID, notification)
        tracker = ActivityTracker(this).apply { start() }
        fallDetector = FallDetector(this) { FallAlarmActivity.launch(this) }.apply { start() }
        lifecycleScope.launch {
            ElderPrefs.setLocationServiceRunning(this@LocationForegroundService, true)
            while (true) {
                reportLocation(this@LocationForegroundService)
                val realtime = runCatching {
                    AppContainer.api.realtimeStatus(ElderPrefs.getElderId(this@LocationForegroundService)).unwrap()?.realtime
                }.getOrNull() == true
                delay(if (realtime) REALTIME_INTERVAL_MS else INTERVAL_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }

    override fun onDestroy() {
        fallDetector.stop()
        tracker.stop()
        // lifecycleScope ends with the service, so the flag is cleared on a scope of its own.
        CoroutineScope(Dispatchers.IO).launch { ElderPrefs.setLocationServiceRunning(applicationContext, false) }
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 1001
        const val INTERVAL_MS = 5 * 60_000L
        const val REALTIME_INTERVAL_MS = 10_000L

        /** Starts the service once location may be read; a location service may not run without it. */
        fun start(context: Context) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
            ContextCompat.startForegroundService(context, Intent(context, LocationForegroundService::class.java))
        }
    }
}

/** One location report with battery and last-active time; false when there is no fix or the upload fails. */
suspend fun reportLocation(context: Context): Boolean {
    val loc = LocationHelper.currentLocation(context)
    if (loc == null) {
        Log.w(TAG, "无可用定位，本次不上报")
        return false
    }
    val battery = (context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    return AppContainer.locationRepo.report(
        listOf(LocPoint(loc.latitude, loc.longitude, loc.accuracy, loc.time)),
        ElderPrefs.getElderId(context),
        battery,
        ActivityTracker.lastActiveAtIso(context),
    )
}
