/*
 * Tests MainActivity's home screen for a user in family 11. It covers the places, the members, the
 * pending invite from family 12, SOS, navigation, editing home, calling and renaming a member,
 * accepting the invite and logout. home() waits for the invite banner as the sign that loading is
 * done, then clears started activities so intent checks see only what the test's clicks start.
 * click scrolls first when a scrollable parent allows it and ignores the failure otherwise.
 */
package com.galrelin.elder

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrelin.elder.data.ElderPrefs
import com.galrelin.elder.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class HomeTest : BackendTest() {
    @get:Rule val compose = composeRule()

    @Before fun backend() {
        login()
        answers["/api/nav/elder"] = """[{"id":32,"type":"OTHER","name":"医院","latitude":39.92,"longitude":116.41},
            {"id":31,"type":"HOME","name":"老房子","latitude":39.91,"longitude":116.41}]"""
        answers["/api/family/11"] = """{"familyId":11,"members":[{"userId":2,"relation":"儿子","phone":"13800000002"},
            {"userId":1,"relation":"母亲","phone":"13800000001"},{"userId":3,"relation":"儿媳"}]}"""
        answers["/api/family/12"] = """{"familyId":12,"members":[{"userId":4,"relation":"女儿","phone":"13800000004"}]}"""
        answers["/api/medication/elder/today"] = "{}"
        answers["/api/family/invite/pending"] = """[{"id":21,"familyId":12,"familyName":"李家"}]"""
    }

    private fun shows(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    private fun home(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        idleUntil { shows("「李家」邀请您加入家庭") }
        shadowOf(app).clearNextStartedActivities()
        block()
    }

    /** The first swipe brings the column back to its top, where the second pulls. */
    private fun pullToRefresh() = repeat(2) { compose.onNodeWithText("SOS").performScrollTo().performTouchInput { swipeDown(centerY, centerY + 600f) } }

    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    @Test fun refreshShowsPlacesHomeFirstMembersWithPhoneAndInvite() = home {
        assertTrue(shows("回家：老房子") && shows("医院") && shows("「李家」邀请您加入家庭"))
        // Only other members with a phone are listed: 母亲 is user 1 herself and 儿媳 has no phone.
        compose.onAllNodesWithText("母亲").assertCountEquals(0)
        compose.onAllNodesWithText("儿媳").assertCountEquals(0)
        // The same member listed twice is marked.
        answers["/api/family/11"] = """{"familyId":11,"members":[{"userId":2,"relation":"儿子","phone":"13800000002"},
            {"userId":2,"relation":"儿子","phone":"13800000002"}]}"""
        pullToRefresh()
        // Both copies stay, each labelled （重复）, so two nodes carry the text.
        idleUntil { compose.onAllNodesWithText("儿子（重复）").fetchSemanticsNodes().size == 2 }
    }

    @Test fun sosAsksFirstThenSendsLocationAndSaysWhetherItWent() = home {
        click("SOS")
        // The first tap only asks; nothing is sent before 确认.
        assertTrue(bodiesOf("/api/location/sos").isEmpty())
        click("确认")
        // There is no SOS answer yet, so the mock replies code 404 and the app must say it failed,
        // though the body is still recorded.
        idleUntil { ShadowToast.getTextOfLatestToast() == "网络不好，SOS 发送失败，请重试" }
        val body = bodiesOf("/api/location/sos").single()
        assertTrue(body, body.startsWith("""{"elderId":1,"lat":39.9""") && body.contains(""""lng":116.4"""))
        // With a data value the second attempt counts as sent.
        answers["/api/location/sos"] = "7"
        click("SOS")
        click("确认")
        idleUntil { ShadowToast.getTextOfLatestToast() == "已把您的位置发给家人" }
    }

    @Test fun placeOpensMapWhoseButtonSendsGeoIntent() = home {
        click("医院")
        idleUntil { shows("开始导航") }
        click("开始导航")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The geo URI carries the place's own coordinates, 39.92,116.41 for 医院, not the current
        // fix.
        assertTrue(intent.dataString!!, intent.dataString!!.startsWith("geo:39.92,116.41"))
        click("返回")
        idleUntil { shows("儿子") }
    }

    @Test fun editHomeSavesCurrentLocation() = home {
        answers["/api/nav/save"] = """{"id":31,"type":"HOME","name":"家","latitude":39.9,"longitude":116.4}"""
        click("设置家")
        compose.onNodeWithText("可填写地址").assertExists()
        click("确认")
        idleUntil { bodiesOf("/api/nav/save").isNotEmpty() }
        val body = bodiesOf("/api/nav/save").single()
        // The default name 家 and the gpsFix latitude 39.9 are saved for family 11.
        assertTrue(body, body.startsWith("""{"familyId":11,"type":"HOME","name":"家","lat":39.9"""))
    }

    @Test fun callAsksThenDialsAndRenameSurvivesRefresh() = home {
        click("儿子")
        compose.onNodeWithText("给 儿子 打电话？\n13800000002").assertExists()
        assertNull(shadowOf(app).nextStartedActivity)
        click("确认")
        // Only after 确认 does an activity start with the member's tel: URI.
        assertEquals("tel:13800000002", shadowOf(app).nextStartedActivity.dataString)
        click("改名")
        // A second 改名 node shows the rename dialog is open.
        compose.onAllNodesWithText("改名")[1].assertExists()
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("大儿子")
        click("确认")
        pullToRefresh()
        // Waits for a second fetch of /api/family/11, whose answer still says 儿子, and then expects
        // 大儿子 to be shown.
        idleUntil { requests.count { it.first == "/api/family/11" } >= 2 }
        idleUntil { shows("大儿子") }
    }

    @Test fun acceptInviteStoresFamilyAndLoadsItsMembers() = home {
        answers["/api/family/invite/21/accept"] = "{}"
        click("接受")
        idleUntil { shows("女儿") }
        assertTrue(!shows("「李家」邀请您加入家庭"))
        // Accepting invite 21 makes 12 the stored family, whose member list supplies 女儿.
        runBlocking { assertEquals(12L, ElderPrefs.getFamilyId(app)) }
    }

    @Test fun logoutClearsTokenAndShowsLogin() = home {
        click("退出登录")
        idleUntil { shows("获取验证码") }
        // Logout leaves an empty token, the state in which the app starts on the login screen.
        runBlocking { assertEquals("", ElderPrefs.getToken(app)) }
    }
}
