/*
 * Application subclass that, on startup, stores itself as a global instance and installs a crash
 * handler that appends stack traces to crash.log. It then registers three notification channels
 * and initializes AppContainer. The channel ID constants in the companion object are the IDs that
 * notifications must use to land in these channels.
 */
package com.galrelin.elder

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 长辈端 Application：
 * - 安装崩溃日志（未捕获异常 -> 写入 crash.log）
 * - 创建通知渠道
 * - 初始化 AppContainer
 */
class ElderApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        // Installed before the remaining setup, so a crash while creating channels or initializing
        // AppContainer is already written to the log.
        installCrashLogger()
        createNotificationChannels()
        AppContainer.init(this)
    }

    private fun installCrashLogger() {
        // Keeps the previous handler so the platform's normal crash handling still runs after the
        // log is written.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Falls back to internal storage when external app storage is unavailable.
                val dir = getExternalFilesDir(null) ?: filesDir
                val file = File(dir, "crash.log")
                // Caps growth: once the file exceeds 200,000 bytes it is deleted, and appendText
                // starts a fresh file.
                if (file.exists() && file.length() > 200_000) file.delete()
                val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                file.appendText(
                    "\n===== $ts =====\n" +
                            "device=${Build.MANUFACTURER} ${Build.MODEL} sdk=${Build.VERSION.SDK_INT}\n" +
                            Log.getStackTraceString(throwable) + "\n"
                )
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun createNotificationChannels() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val locationChannel = NotificationChannel(
            CHANNEL_LOCATION_ID,
            "定位守护",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "持续上报位置给家人时显示的常驻通知" }
        val sosChannel = NotificationChannel(
            CHANNEL_SOS_ID,
            "SOS 紧急求助",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "触发一键求助时向家人推送紧急通知"
            enableVibration(true)
            enableLights(true)
        }
        val medChannel = NotificationChannel(
            CHANNEL_MED_ID,
            "吃药提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "到点服药时的强提醒"; enableVibration(true) }
        // Creating a channel whose ID already exists updates its name and description but not its
        // importance, so importance changes here do not reach existing installs.
        listOf(locationChannel, sosChannel, medChannel).forEach { nm.createNotificationChannel(it) }
    }

    companion object {
        const val CHANNEL_LOCATION_ID = "elder_location"
        const val CHANNEL_SOS_ID = "elder_sos"
        const val CHANNEL_MED_ID = "elder_med"

        /**
         * Set at the start of onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ElderApp
            private set
    }
}
