/*
 * UI tests for the consent gate, the settings page and its detail pages. Persistence is checked
 * with relaunch, which closes the scenario and launches again without writing consent, so only
 * what the app itself stored carries over. lightBarIcons reads the status-bar icon appearance from
 * the window, which is the visible effect of the theme switch. The reminder test checks both the
 * stored switch and the alarm queued in AlarmManager.
 */
package com.zentavan.solarcharger

import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowInsetsControllerCompat
import com.zentavan.solarcharger.notification.BatteryCareReminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentAndSettingsTest : AppTest() {
    /**
     * The top bar's back arrow has no text, so it is found by its content description.
     */
    private fun back() {
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
    }

    private fun relaunch() {
        scenario.close()
        // Preferences survive the close within one test, so consent and the theme choice come from
        // the previous run.
        launch(accepted = false)
    }

    private fun lightBarIcons(): Boolean =
        activity().window.let { WindowInsetsControllerCompat(it, it.decorView).isAppearanceLightStatusBars }

    @Test
    fun consentComesFirstWithItsPagesAndIsRemembered() {
        launch(accepted = false)
        text("同意并继续").assertIsDisplayed()
        text("仪表盘").assertDoesNotExist()

        tap("用户协议")
        compose.onNodeWithText("数据仅供参考", substring = true).assertIsDisplayed()
        back()
        tap("隐私政策")
        compose.onNodeWithText("只保存在本机", substring = true).assertIsDisplayed()
        back()

        tap("同意并继续")
        text("仪表盘").assertIsDisplayed()
        text("设置").assertIsDisplayed()
        text("连接蓝牙设备").assertIsDisplayed()
        relaunch()
        text("同意并继续").assertDoesNotExist()
        text("连接蓝牙设备").assertIsDisplayed()
    }

    @Test
    fun darkThemeSwitchAppliesAtOnceAndIsKept() {
        launch()
        // False means light status-bar icons, which the default dark theme uses. Turning the theme
        // off flips this to true at once, with no restart.
        assertFalse(lightBarIcons())
        tap("设置")
        text("深色主题").assertIsOn()
        tap("深色主题")
        text("深色主题").assertIsOff()
        assertTrue(lightBarIcons())

        relaunch()
        assertTrue(lightBarIcons())
        tap("设置")
        text("深色主题").assertIsOff()
    }

    @Test
    fun detailPagesOpenFromSettingsAndGoBack() {
        launch()
        tap("设置")
        tap("关于")
        compose.onNodeWithText("版本 ${BuildConfig.VERSION_NAME}", substring = true).assertIsDisplayed()
        text("仪表盘").assertDoesNotExist()
        // System back from About returns to settings, as the arrow does.
        activity().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        tap("用户协议")
        back()
        tap("隐私政策")
        back()
        text("深色主题").assertIsDisplayed()
    }

    @Test
    fun shareStartsTheChooserWithTheLink() {
        launch()
        tap("设置")
        tap("分享")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs, but it still reads the
        // wrapped intent here.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://share.example/app", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reminderSwitchShowsAndSetsTheReminder() {
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        tap("设置")
        text("电池养护提醒").assertIsOn()
        tap("电池养护提醒")
        text("电池养护提醒").assertIsOff()
        assertFalse(BatteryCareReminder.isEnabled(app))
        // Switching the reminder off also cancels its alarm, so nothing is left pending.
        assertEquals(null, alarms.peekNextScheduledAlarm())

        tap("电池养护提醒")
        assertTrue(BatteryCareReminder.isEnabled(app))
        val due = alarms.peekNextScheduledAlarm()!!.triggerAtMs - System.currentTimeMillis()
        // Switching it on again schedules one alarm INTERVAL_MILLIS from now. The one-minute
        // tolerance covers the time spent between scheduling and this check.
        assertEquals(BatteryCareReminder.INTERVAL_MILLIS.toDouble(), due.toDouble(), 60_000.0)
    }
}
