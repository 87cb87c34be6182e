/*
 * Tests background reporting with the user logged in, through the foreground service built by
 * Robolectric's service controller and the periodic workers a boot broadcast enqueues. Each is
 * judged only by what reaches the mock backend. For location that is the report body, with the
 * gpsFix coordinates (39.9, 116.4), the battery and lastActiveAt. For the heartbeat it is the
 * device number.
 */
package com.galrelin.elder

import android.content.Intent
import android.os.BatteryManager
import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.receiver.BootReceiver
import com.galrelin.elder.service.LocationForegroundService
import com.galrelin.elder.worker.HeartbeatWorker
import com.galrelin.elder.worker.LocationWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class BackgroundTest : BackendTest() {
    /**
     * Answered with realtime false by default, so the service keeps its slow interval until a test
     * switches the flag on.
     */
    private val realtime = "/api/location/realtime/1"

    @Before fun backend() {
        login()
        answers["/api/location/report"] = "{}"
        answers["/api/device/heartbeat"] = "{}"
        answers[realtime] = """{"realtime":false}"""
    }

    private fun reports() = bodiesOf("/api/location/report")

    @Test fun serviceNotifiesAndReportsLocationBatteryAndLastActive() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76)
        val controller = Robolectric.buildService(LocationForegroundService::class.java).create()
        val service = controller.get()
        // The service asks for a fix itself; idleUntil feeds gpsFix each round, so the first
        // report comes as soon as the looper runs.
        idleUntil { reports().isNotEmpty() }
        val body = reports().single()
        assertTrue(body, body.startsWith("""{"elderId":1,"points":[{"lat":39.9""") && body.contains(""""battery":76,"lastActiveAt":"20"""))
        assertEquals(ElderApp.CHANNEL_LOCATION_ID, shadowOf(service).lastForegroundNotification.channelId)
        runBlocking { assertTrue(ElderPrefs.isLocationServiceRunning(app)) }
        controller.destroy()
        // Clearing the running flag after destroy is asynchronous, hence the wait.
        idleUntil { runBlocking { !ElderPrefs.isLocationServiceRunning(app) } }
    }

    @Test fun realtimeMakesTheServiceReportEveryTenSeconds() {
        val controller = Robolectric.buildService(LocationForegroundService::class.java).create()
        idleUntil { bodiesOf(realtime).size == 1 }
        // Measures looper time, not wall time: each round moves the looper clock one second and
        // sleeps 10 ms, so 30 s of wall time can cover about 3000 looper seconds.
        fun nextReportAfterMs(): Long {
            val (start, count) = SystemClock.uptimeMillis() to reports().size
            idleUntil(timeoutMs = 30_000, stepMs = 1000) { reports().size > count }
            return SystemClock.uptimeMillis() - start
        }
        // With realtime off, the next report lands at least 295 s later, about a five-minute
        // interval.
        assertTrue(nextReportAfterMs() >= 295_000)
        answers[realtime] = """{"realtime":true,"realtimeUntil":"2099-01-01T00:00:00"}"""
        // Ten seconds, and a few of the loop's one-second steps for the fix and the calls.
        assertTrue(nextReportAfterMs() <= 20_000)
        controller.destroy()
    }

    @Test fun bootEnqueuesWorkersWhoseRunsReportLocationAndHeartbeat() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        ShadowLooper.idleMainLooper()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        for (name in listOf(LocationWorker.WORK_NAME, HeartbeatWorker.WORK_NAME)) {
            // Periodic work waits for its period; marking the delay met lets the synchronous
            // executor run each worker once.
            driver.setPeriodDelayMet(WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().single().id)
        }
        idleUntil { reports().isNotEmpty() && bodiesOf("/api/device/heartbeat").isNotEmpty() }
        assertTrue(reports().first().startsWith("""{"elderId":1,"points":[{"lat":39.9"""))
        assertEquals("""{"deviceNo":"dev-1"}""", bodiesOf("/api/device/heartbeat").first())
    }
}
