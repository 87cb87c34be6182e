/*
 * Shows a full-screen medication reminder. It reads the record id, plan id, medicine name, dosage
 * and scheduled time from the launching intent, speaks a Chinese reminder, and renders
 * AlarmContent. Tapping taken or snooze sends a package-scoped broadcast carrying the same ids and
 * raw time, then closes the page. The text-to-speech engine is created in onCreate and released in
 * onDestroy.
 */
package com.galrelin.elder.ui

import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galrelin.elder.receiver.MedicationAlarmReceiver
import com.galrelin.elder.ui.theme.ElderTheme
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 老人机 · 吃药闹钟全屏闹铃页。
 *
 * 大字体界面 + TTS 播报。
 * 老人点"已吃"/"稍后提醒"后由本 Activity 发送反馈广播并关闭页面。
 */
class MedicationAlarmActivity : ComponentActivity() {

    /**
     * Kept so onDestroy can release the engine; it is null before speak runs and after
     * destruction.
     */
    private var ttsRef: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing id reads as -1 and is passed unchanged into the feedback broadcast.
        val recordId  = intent.getLongExtra("extra_record_id", -1L)
        val planId    = intent.getLongExtra("extra_plan_id", -1L)
        val medName   = intent.getStringExtra("extra_med_name") ?: "药品"
        val dosage    = intent.getStringExtra("extra_dosage") ?: ""
        val scheduledAt = intent.getStringExtra("extra_scheduled_at") ?: ""

        // For example, medName "X" with dosage "1片" gives "该吃药了，X，1片"; a blank dosage drops the
        // second clause.
        val tip = buildString {
            append("该吃药了，$medName")
            if (dosage.isNotBlank()) append("，$dosage")
        }
        speak(tip)

        setContent {
            ElderTheme {
                AlarmContent(
                    medName = medName,
                    dosage = dosage,
                    scheduledAt = formatHHmm(scheduledAt),
                    onTaken = { sendFeedbackBroadcast(MedicationAlarmReceiver.ACTION_TAKEN, recordId, planId, scheduledAt) },
                    onSnooze = { sendFeedbackBroadcast(MedicationAlarmReceiver.ACTION_SNOOZED, recordId, planId, scheduledAt) },
                )
            }
        }
    }

    private fun sendFeedbackBroadcast(action: String, recordId: Long, planId: Long, scheduledAt: String) {
        sendBroadcast(
            Intent(action).setPackage(packageName).apply {
                putExtra("extra_record_id", recordId)
                putExtra("extra_plan_id", planId)
                putExtra("extra_scheduled_at", scheduledAt)
            }
        )
        // Finishing right after the broadcast means the page reports only one choice.
        finish()
    }

    // 解析失败时原样返回
    private fun formatHHmm(iso: String): String = try {
        // A value with time 08:30 shows as "08:30"; an empty or malformed string fails to parse
        // and is shown as-is.
        LocalDateTime.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    } catch (_: Throwable) { iso }

    private fun speak(text: String) {
        var tts: TextToSpeech? = null
        // The init callback runs later, by which point tts is already assigned.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.CHINA
                // 自动执行播报，无需点击
                tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "med_alarm")
            }
        }
        ttsRef = tts
    }

    override fun onDestroy() {
        super.onDestroy()
        // runCatching stops a failing stop or shutdown from escaping onDestroy.
        runCatching { ttsRef?.stop(); ttsRef?.shutdown() }
        ttsRef = null
    }
}
