/*
 * Tests the login screen. The happy path runs from requesting an SMS code through login, family
 * lookup and device registration to home. The refusal cases must keep the user on the login
 * screen. Fields are found by their placeholders 手机号 and 验证码, and enter() skips an empty argument
 * so a test can fill one field at a time.
 */
package com.galrelin.elder

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest : BackendTest() {
    @get:Rule val compose = composeRule()

    private fun enter(phone: String, code: String) {
        if (phone.isNotEmpty()) compose.onNodeWithText("手机号").performTextInput(phone)
        if (code.isNotEmpty()) compose.onNodeWithText("验证码").performTextInput(code)
    }

    @Test fun loginStoresUserLooksUpFamilyRegistersDeviceAndGoesHome() {
        answers["/api/auth/sms"] = "\"ok\""
        // familyId is null here, so the family must come from /api/auth/my-families, whose 11 is
        // what ElderPrefs ends up holding.
        answers["/api/auth/login"] = """{"token":"t1","userId":7,"familyId":null,"role":"ELDER","nickname":"奶奶"}"""
        answers["/api/auth/my-families"] = """[{"familyId":11,"name":"张家"}]"""
        answers["/api/device/register"] = "{}"
        ActivityScenario.launch(MainActivity::class.java).use {
            enter("13800000001", "")
            compose.onNodeWithText("获取验证码").performClick()
            idleUntil { bodiesOf("/api/auth/sms").isNotEmpty() }
            enter("", "123456")
            compose.onNodeWithText("登录").performClick()
            idleUntil { bodiesOf("/api/device/register").isNotEmpty() }
            compose.waitUntil(5000) { runCatching { compose.onNodeWithText("退出登录").assertExists() }.isSuccess }
            runBlocking {
                assertEquals("t1", ElderPrefs.getToken(app))
                assertEquals(7L, ElderPrefs.getUserId(app))
                assertEquals(11L, ElderPrefs.getFamilyId(app))
                // The device number sent at registration must be the one stored in ElderPrefs.
                assertTrue(bodiesOf("/api/device/register").single().contains(ElderPrefs.getDeviceNo(app)))
            }
            assertEquals("""{"phone":"13800000001","code":"123456"}""", bodiesOf("/api/auth/login").single())
        }
    }

    @Test fun emptyFieldOrRefusalKeepsLoginWithMessage() {
        answers["/api/auth/login"] = """{"code":1001,"msg":"验证码错误"}"""
        ActivityScenario.launch(MainActivity::class.java).use {
            enter("13800000001", "")
            compose.onNodeWithText("登录").performClick()
            // An empty code is caught on the device: the message shows and no request reaches the
            // server.
            compose.onNodeWithText("请输入验证码").assertExists()
            assertTrue(requests.isEmpty())
            enter("", "000000")
            compose.onNodeWithText("登录").performClick()
            // A code 1001 envelope is shown by its msg, and no token is stored.
            idleUntil { runCatching { compose.onNodeWithText("验证码错误").assertExists() }.isSuccess }
            compose.onNodeWithText("获取验证码").assertExists()
            runBlocking { assertEquals("", ElderPrefs.getToken(app)) }
        }
    }
}
