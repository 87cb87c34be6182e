package com.galrelin.elder.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 监听用户活动（亮屏 / 解锁），持久化"最近一次活跃时间"。
 */
class ActivityTracker(context: Context) {

    /**
     * The application context lets the receiver and prefs outlive whichever component created the
     * tracker.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Guards against registering the receiver twice, so repeated start or stop calls do nothing.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> recordNow()
            }
        }
    }

    fun start() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        // RECEIVER_NOT_EXPORTED exists only from API 33; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appContext.registerReceiver(receiver, filter)
        }
        registered = true
        // 初始写一次：如果当前屏幕是亮的，认为现在就活着
        if (isScreenOn()) recordNow()
    }

    fun stop() {
        if (!registered) return
        // unregisterReceiver throws if the receiver is not registered. That failure is ignored, so
        // stop still clears the flag.
        runCatching { appContext.unregisterReceiver(receiver) }
        registered = false
    }

    private fun recordNow() {
        prefs.edit().putLong(KEY_LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    private fun isScreenOn(): Boolean {
        val pm = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    companion object {
        private const val PREFS_NAME = "activity_tracker"
        private const val KEY_LAST_ACTIVE = "lastActiveAt"

        /** 读取上次记录的活跃时间，未记录时返回 null。 */
        fun lastActiveAtIso(context: Context): String? {
            val ts = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_LAST_ACTIVE, 0L)
            // 0 is the read default, so a missing or zero timestamp means nothing was recorded and
            // yields null.
            return if (ts > 0) {
                // The result is local time with no offset, so it only makes sense together with
                // the device's time zone.
                LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            } else null
        }
    }
}
