/*
 * Tests of the built-in demo. Started from the device sheet, it feeds the dashboard synthetic
 * readings that change as time passes, keeps running with Bluetooth off, and shows its alarms
 * until a disconnect ends it. The second test drives SolarViewModel directly: reselecting the
 * running scenario does not restart it, and stopDemo clears only the readings a demo produced.
 */
package com.zentavan.solarcharger

import androidx.compose.ui.test.assertIsDisplayed
import com.zentavan.solarcharger.protocol.BatteryType
import com.zentavan.solarcharger.protocol.Telemetry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest : AppTest() {
    @Test
    fun demoRunsFromTheSheetAndEndsOnDisconnect() {
        launch()
        tap("连接蓝牙设备")
        tap("正常发电")
        tap("关闭")
        text("演示").assertIsDisplayed()
        text("输入 70.00W").assertIsDisplayed()
        passSeconds(3)
        // Three passed seconds move the input from 70.00 W to 70.45 W, which shows the demo
        // ticking on the looper.
        text("输入 70.45W").assertIsDisplayed()

        // With a demo running the sheet opens without Bluetooth.
        shadowOf(adapter).setEnabled(false)
        tap("设备")
        tap("组合告警")
        text("PV 电压异常").assertIsDisplayed()
        text("电池过流").assertIsDisplayed()
        text("PCB 过温").assertIsDisplayed()
        tap("断开连接")
        tap("关闭")
        text("未连接").assertIsDisplayed()
        text("连接蓝牙设备").assertIsDisplayed()
        text("PCB 过温").assertDoesNotExist()
    }

    @Test
    fun choosingTheRunningScenarioKeepsItsTickAndStoppingNoDemoKeepsReadings() {
        val viewModel = SolarViewModel(app)
        viewModel.setDemoScenario(DemoScenario.NORMAL)
        passSeconds(3)
        viewModel.setDemoScenario(DemoScenario.NORMAL)
        // The value has already advanced, so choosing NORMAL again kept the running tick instead
        // of restarting at the scenario's first reading.
        assertEquals(35.12, viewModel.telemetry.value!!.pvVoltageV, 1e-9)
        viewModel.stopDemo()
        assertNull(viewModel.telemetry.value)

        val live = Telemetry(30.0, 1.0, 52.0, 0.5, BatteryType.LFP, 16, 0, 0, 1.0, 30, 0, 0, 0.0)
        // A live reading is written straight into the backing flow. stopDemo with no demo running
        // leaves that same object in place.
        viewModel._telemetry.value = live
        viewModel.stopDemo()
        assertSame(live, viewModel.telemetry.value)
    }
}
