package com.zentavan.solarcharger

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentAndSettingsTest : AppTest() {
    @Test
    fun firstLaunchShowsOnlyConsentUntilAccepted() {
        launch(accepted = false)
        text("同意并继续").assertIsDisplayed()
        text("仪表盘").assertDoesNotExist()

        tap("同意并继续")
        text("仪表盘").assertIsDisplayed()
        text("设置").assertIsDisplayed()
        text("连接蓝牙设备").assertIsDisplayed()
    }
}
