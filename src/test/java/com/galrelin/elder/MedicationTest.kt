/*
 * Tests medication reminders: the home list of today's doses, the taken and later buttons with
 * their feedback, the calendar, the alarm worker and activity, and re-arming after boot. Plan 41
 * has record 4100, already taken, and record 4101, pending an hour from now. Only the pending
 * record is expected on home, labelled as in dose. Alarms are read from Robolectric's shadow
 * AlarmManager.
 */
package com.galrelin.elder

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.receiver.BootReceiver
import com.galrelin.elder.ui.MainActivity
import com.galrelin.elder.ui.MedicationAlarmActivity
import com.galrelin.elder.worker.MedicationAlarmWorker
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MedicationTest : BackendTest() {
    @get:Rule val compose = composeRule()

    /**
     * Nanos are dropped so its string form matches what the app sends back in scheduledAt and
     * passes in extra_scheduled_at.
     */
    private val inOneHour = LocalDateTime.now().plusHours(1).withNano(0)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before fun backend() {
        login()
        // times is a JSON array inside a JSON string, which the calendar must show as 08:00、20:00.
        answers["/api/medication/elder/today"] = """{"plans":[{"id":41,"medicine":"降压药","dosage":"1片","times":"[\"08:00\",\"20:00\"]"}],
            "records":[{"id":4100,"planId":41,"scheduledAt":"2026-01-01T08:00:00","status":"TAKEN"},
            {"id":4101,"planId":41,"scheduledAt":"$inOneHour","status":"PENDING"}]}"""
        answers["/api/medication/feedback"] = "{}"
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * take(5) keeps HH:mm, e.g. 14:30:00 gives the label 14:30 降压药.
     */
    private val dose = "${inOneHour.toLocalTime().toString().take(5)} 降压药"

    private fun home(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        idleUntil { shows(dose) }
        block()
    }

    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    @Test fun takenFromHomeReportsAndRemovesTheDose() = home {
        click("已吃")
        idleUntil { bodiesOf("/api/medication/feedback").isNotEmpty() }
        assertEquals("""{"recordId":4101,"planId":41,"scheduledAt":"$inOneHour","status":"TAKEN"}""", bodiesOf("/api/medication/feedback").single())
        idleUntil { shows("今天没有待吃的药") }
    }

    @Test fun laterFromHomeReportsAndSetsAlarmFiveMinutesOn() = home {
        idleUntil { alarms.peekNextScheduledAlarm() != null }
        click("稍后")
        // The snooze replaces the record's alarm in an hour.
        idleUntil { alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis() < 300_000 }
        assertTrue(bodiesOf("/api/medication/feedback").single().contains("SNOOZED"))
        // Between 290 and 300 s ahead means a five-minute snooze, and one scheduled alarm means
        // the hour-ahead one was not kept too.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis() > 290_000)
        assertEquals(1, alarms.scheduledAlarms.size)
        // The dose stays listed after a snooze.
        assertTrue(shows("稍后"))
    }

    @Test fun failedFeedbackKeepsTheDose() = home {
        answers["/api/medication/feedback"] = """{"code":500,"msg":"服务器错误"}"""
        click("已吃")
        idleUntil { bodiesOf("/api/medication/feedback").isNotEmpty() }
        compose.waitForIdle()
        // A code 500 envelope keeps the dose and its 已吃 button, and the empty-day message stays
        // hidden.
        assertTrue(shows("已吃") && !shows("今天没有待吃的药"))
    }

    @Test fun failedRefreshKeepsTheDoses() = home {
        answers["/api/medication/elder/today"] = """{"code":500,"msg":"服务器错误"}"""
        click("刷新")
        idleUntil { ShadowToast.getTextOfLatestToast() == "网络不好，刷新失败" }
        compose.waitForIdle()
        // The failed refresh keeps the doses already loaded instead of clearing the list.
        assertTrue(shows(dose) && !shows("今天没有待吃的药"))
    }

    @Test fun calendarShowsPlanTimesAndRecordStatus() = home {
        click("服药日历")
        idleUntil { shows("服药时间：08:00、20:00") }
        // Both record statuses must appear next to the plan's times.
        assertTrue(shows("已服") && shows("待服") && shows("08:00"))
    }

    @Test fun firedAlarmLooksUpRecordAndShowsAlarmActivity() {
        MedicationAlarmWorker.scheduleSingleAlarm(app, 4101, System.currentTimeMillis() + 1000)
        // Fires the alarm's PendingIntent by hand instead of waiting for its trigger time.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MedicationAlarmActivity::class.java.name, intent.component!!.className)
        assertEquals("降压药", intent.getStringExtra("extra_med_name"))
        assertEquals(41L, intent.getLongExtra("extra_plan_id", 0))
        // The extras come from record 4101 in today's answer: plan 41, 降压药 and its scheduled time.
        assertEquals("$inOneHour", intent.getStringExtra("extra_scheduled_at"))
    }

    @Test fun alarmWhoseLookUpFailsStillShowsAlarmActivity() {
        // With the server down the lookup cannot succeed, yet the alarm activity must still open
        // with the record id.
        server.shutdown()
        MedicationAlarmWorker.enqueue(app, 4101)
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MedicationAlarmActivity::class.java.name, intent.component!!.className)
        assertEquals(4101L, intent.getLongExtra("extra_record_id", 0))
    }

    @Test fun alarmScreenTakenAndLaterReachBackend() {
        val intent = Intent(app, MedicationAlarmActivity::class.java).putExtra("extra_record_id", 4101L)
            .putExtra("extra_plan_id", 41L).putExtra("extra_med_name", "降压药").putExtra("extra_scheduled_at", "$inOneHour")
        ActivityScenario.launch<MedicationAlarmActivity>(intent).use {
            compose.onNodeWithText("降压药").assertExists()
            click("已吃")
            idleUntil { bodiesOf("/api/medication/feedback").isNotEmpty() }
            // The first launch reports record 4101 of plan 41 as taken; the second, with the same
            // intent, snoozes it and sets an alarm.
            assertTrue(bodiesOf("/api/medication/feedback")[0].contains("\"recordId\":4101,\"planId\":41"))
        }
        ActivityScenario.launch<MedicationAlarmActivity>(intent).use {
            click("稍后提醒")
            idleUntil { alarms.peekNextScheduledAlarm() != null }
            assertTrue(bodiesOf("/api/medication/feedback")[1].endsWith("\"SNOOZED\"}"))
        }
    }

    @Test fun bootSetsAlarmsForDosesStillToCome() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        idleUntil { alarms.peekNextScheduledAlarm() != null }
        // The pending future record gets an alarm at its exact scheduledAt in the device time
        // zone; the taken 08:00 record gets none.
        assertEquals(inOneHour.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
