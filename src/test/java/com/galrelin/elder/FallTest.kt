/*
 * Tests the fall path end to end. Accelerometer events fed to the running
 * LocationForegroundService must open FallAlarmActivity. That activity's 30-second countdown must
 * then send an SOS and dial, report a failure by notification, or be stopped by 我没事. The backend
 * answers /api/location/sos with data 7 unless a test removes it, so the call gets code 404.
 */
package com.galrelin.elder

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.service.LocationForegroundService
import com.galrelin.elder.ui.FallAlarmActivity
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class FallTest : BackendTest() {
    @get:Rule val compose = composeRule()

    @Before fun backend() {
        login()
        answers["/api/location/sos"] = "7"
    }

    @Test fun fallSeenByTheRunningServiceOpensTheAlarm() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val service = Robolectric.buildService(LocationForegroundService::class.java).create()
        // Drops activities started while the service came up, so later checks see only the alarm.
        shadowOf(app).clearNextStartedActivities()
        // Past the detector's two-minute cooldown from its zero trigger time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        // Each sample moves the clock 20 ms before it is sent, so samples counts 20 ms steps: 30
        // samples are 600 ms.
        fun feed(x: Float, y: Float, z: Float, samples: Int) = repeat(samples) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, z)).build()
            )
        }
        feed(0f, 9.8f, 0f, 30) // upright
        feed(0f, 1f, 0f, 15) // 300 ms of free fall
        feed(0f, 40f, 0f, 1) // impact
        // The alarm must not start on the impact alone; only the 80 still samples (1.6 s)
        // afterwards open it.
        assertNull(shadowOf(app).nextStartedActivity)
        feed(9.8f, 0f, 0f, 80) // lying still on the side
        assertEquals(FallAlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        service.destroy()
    }

    @Test fun countdownEndSendsSosWithLocationAndDials() {
        ActivityScenario.launch(FallAlarmActivity::class.java).use {
            compose.onNodeWithText("30").assertExists()
            // Moves the looper clock past the 30-second countdown, so the SOS fires without real
            // waiting.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
            idleUntil { bodiesOf("/api/location/sos").isNotEmpty() }
            val body = bodiesOf("/api/location/sos").single()
            assertTrue(body, body.startsWith("""{"elderId":1,"lat":39.9""") && body.contains("疑似跌倒"))
            val dial = shadowOf(app).nextStartedActivity
            // ACTION_DIAL opens the dialer on 110 without placing the call.
            assertEquals(Intent.ACTION_DIAL to "tel:110", dial.action to dial.dataString)
        }
    }

    @Test fun failedSosSaysFamilyWasNotReached() {
        answers.remove("/api/location/sos")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        ActivityScenario.launch(FallAlarmActivity::class.java).use {
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
            // With no answer the mock returns code 404, and the failure must appear as a
            // notification with this title.
            idleUntil { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "SOS 未能通知家人" } }
        }
    }

    @Test fun imOkEndsTheAlarmWithoutSos() {
        ActivityScenario.launch(FallAlarmActivity::class.java).use { scenario ->
            compose.onNodeWithText("我没事").performClick()
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
            // Gives any stray network call time to reach the server before checking that none did.
            Thread.sleep(200)
            assertTrue(bodiesOf("/api/location/sos").isEmpty())
            assertNull(shadowOf(app).nextStartedActivity)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
