/*
 * Shared base for the Robolectric tests, acting as both the MockWebServer dispatcher and a set of
 * helpers. Before each test it starts the server and points the app at it through the
 * elder.server.url property. It also wipes AppContainer.dataStore, installs a synchronous test
 * WorkManager and grants location permission, and after each test it shuts the server down. Tests
 * fill answers, act, read what the app sent from requests, and pump the main looper with idleUntil
 * while replies arrive on server threads.
 */
package com.galrelin.elder

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import com.galrelin.elder.data.ElderPrefs
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Compose effects run on the main looper, as in the app, so their toasts and state writes stay on it. */
@OptIn(ExperimentalTestApi::class)
fun composeRule() = createEmptyComposeRule(Dispatchers.Main)

/** The backend played by MockWebServer: [answers] maps a path to its `data` JSON, or to a whole envelope. */
abstract class BackendTest : Dispatcher() {
    val server = MockWebServer()
    val answers = mutableMapOf<String, String>()
    // Each entry is a path and its UTF-8 body in arrival order; copy-on-write because the server
    // thread appends while the test thread reads.
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        requests += path to request.body.readUtf8()
        // An unknown path still gets HTTP 200 but envelope code 404, so tests drop an answer to
        // make a call come back refused.
        val data = answers[path] ?: return MockResponse().setBody("""{"code":404,"msg":"无此路径 $path"}""")
        // An answer beginning with {"code" is sent whole, e.g. {"code":500,...}; anything else,
        // such as 7, becomes {"code":0,"msg":"","data":7}.
        return MockResponse().setBody(if (data.startsWith("{\"code\"")) data else """{"code":0,"msg":"","data":$data}""")
    }

    fun bodiesOf(path: String) = requests.filter { it.first == path }.map { it.second }

    /**
     * Runs the main looper until [done] holds (network answers arrive on other threads); the GPS gives a fix
     * meanwhile, and the looper's clock moves on [stepMs] each round.
     */
    fun idleUntil(timeoutMs: Long = 10_000, stepMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Checked every round, so a condition that never holds fails after timeoutMs of wall
            // time instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out" }
            gpsFix()
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun gpsFix(lat: Double = 39.9, lng: Double = 116.4) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })

    // Writes the session straight into ElderPrefs as user 1 with device dev-1, so the app starts
    // logged in; familyId 11 matches the /api/family/11 answers in HomeTest.
    fun login(familyId: Long = 11) = runBlocking {
        ElderPrefs.saveToken(app, "tok")
        ElderPrefs.saveUser(app, 1, familyId, "ELDER", "奶奶")
        ElderPrefs.saveDeviceNo(app, "dev-1")
    }

    @Before
    fun startBackend() {
        server.dispatcher = this
        server.start()
        System.setProperty("elder.server.url", server.url("/").toString())
        runBlocking { AppContainer.dataStore.edit { it.clear() } }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun stopBackend() = server.shutdown()
}
