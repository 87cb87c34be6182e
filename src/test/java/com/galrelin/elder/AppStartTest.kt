/*
 * Launches MainActivity against the mock backend and checks the first screen it opens. With no
 * saved token that is the login screen with its 获取验证码 button. Once login() has stored a session it
 * is the home screen, found by its 退出登录 button.
 */
package com.galrelin.elder

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest : BackendTest() {
    @get:Rule val compose = composeRule()

    @Test fun withoutTokenShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("获取验证码").assertExists()
        }
    }

    @Test fun withTokenShowsHome() {
        login()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5000) { compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
