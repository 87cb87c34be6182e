package com.galrelin.elder

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: run.sh starts the app with it (ElderApp and MainActivity under Robolectric, pointed at
 * elder.server.url). elder.phone asks for a code; elder.phone with elder.code logs in. The screen goes
 * to elder.png (default target/elder.png).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ElderAppRun {
    @get:Rule val compose = composeRule()

    @Test fun run() {
        val phone = System.getProperty("elder.phone")
        val code = System.getProperty("elder.code")
        // As Android does at start: androidx.startup from the manifest sets up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galrelin.elder.androidx-startup")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("获取验证码").fetchSemanticsNodes().isNotEmpty() }
            if (phone != null) compose.onNodeWithText("手机号").performTextInput(phone)
            if (phone != null && code == null) compose.onNodeWithText("获取验证码").performClick()
            if (code != null) {
                compose.onNodeWithText("验证码").performTextInput(code)
                compose.onNodeWithText("登录").performClick()
                // Home after a login, else the login screen with the backend's message.
                runCatching { compose.waitUntil(15_000) { compose.onAllNodesWithText("今天没有待吃的药").fetchSemanticsNodes().isNotEmpty() || compose.onAllNodesWithText("已吃").fetchSemanticsNodes().isNotEmpty() } }
            }
            Thread.sleep(1000)
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File(System.getProperty("elder.png") ?: "target/elder.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen saved to ${out.absolutePath}")
            }
        }
    }
}
