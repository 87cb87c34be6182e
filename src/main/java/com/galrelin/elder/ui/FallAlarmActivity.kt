package com.galrelin.elder.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import com.galrelin.elder.AppContainer
import com.galrelin.elder.ElderApp
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.data.LocationHelper
import com.galrelin.elder.ui.theme.ElderTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FallAlarmActivity : ComponentActivity() {

    private var countDown by mutableStateOf(COUNTDOWN_SECONDS)
    private var timer: CountDownTimer? = null
    private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 关通知：activity 一起来，通知没必要继续占屏
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)

        setContent {
            ElderTheme {
                FallContent(countDown = countDown, onImOk = { finishSafely() })
            }
        }
        // onDestroy cancels this timer, so destroying the activity before it finishes sends no
        // SOS.
        timer = object : CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000) {
            override fun onTick(ms: Long) {
                // Rounds up to whole seconds: ms = 29,400 shows 30 and ms = 900 shows 1, so 0
                // never appears while time remains.
                countDown = (ms / 1000 + 1).toInt()
            }
            // triggerSos must run before finishSafely, which sets handled and would make
            // triggerSos return early.
            override fun onFinish() {
                triggerSos()
                finishSafely()
            }
        }.start()
    }

    private fun triggerSos() {
        if (handled) return
        handled = true
        val ctx = applicationContext
        dialEmergency(ctx, "110")
        // 同时再发一条高优通知作兜底
        postDialNotification(ctx, "110")
        // This scope is not tied to the activity, so the report keeps running after finish(). A
        // failed report replaces the dial notification with one that says family was not reached.
        CoroutineScope(Dispatchers.IO).launch {
            val elderId = ElderPrefs.getElderId(ctx)
            // If the location lookup fails or returns null, the SOS is sent with 0.0 for both lat
            // and lng.
            val loc = runCatching { LocationHelper.currentLocation(ctx) }.getOrNull()
            val sent = runCatching {
                AppContainer.locationRepo.sos(
                    elderId = elderId,
                    lat = loc?.latitude ?: 0.0,
                    lng = loc?.longitude ?: 0.0,
                    note = "疑似跌倒，${COUNTDOWN_SECONDS} 秒未响应",
                )
            }.getOrDefault(false)
            if (!sent) postDialNotification(ctx, "110", "SOS 未能通知家人")
        }
    }

    /** 发一条拨号通知，点开即进入拨号界面。 */
    private fun postDialNotification(ctx: Context, number: String, title: String = "SOS 已通知家人") {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
        // Request code 1 keeps this PendingIntent distinct from the alarm notification's request
        // code 0.
        val pi = PendingIntent.getActivity(
            ctx, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(ctx, ElderApp.CHANNEL_SOS_ID)
            .setSmallIcon(ctx.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText("点这里立即拨打 $number")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        runCatching {
            (ctx.getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(DIAL_NOTIF_ID, notification)
        }
    }

    private fun finishSafely() {
        handled = true
        timer?.cancel()
        finish()
    }

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 3001
        /**
         * This ID differs from NOTIF_ID, so the dial notification neither replaces the alarm
         * notification nor is removed by onCreate's cancel.
         */
        private const val DIAL_NOTIF_ID = 3002
        private const val COUNTDOWN_SECONDS = 30

        fun launch(context: Context) {
            // 1) 尝试直接拉起 Activity
            val intent = Intent(context, FallAlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // startActivity can be refused when the app is in the background. The failure is
            // ignored, and the full-screen notification below takes over.
            runCatching { context.startActivity(intent) }

            // 2) 同时发一个 fullScreenIntent 通知作兜底
            val pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, ElderApp.CHANNEL_SOS_ID)
                .setSmallIcon(context.applicationInfo.icon)
                .setContentTitle("检测到疑似摔倒")
                .setContentText("$COUNTDOWN_SECONDS 秒未确认将自动通知家人并拨打 110")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build()
            runCatching {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIF_ID, notification)
            }
        }
    }
}
