/*
 * End-to-end Bluetooth flows on the launched app. They cover scanning from the device sheet,
 * connecting to a simulated controller, permission and adapter-off handling, silence timeouts,
 * disconnecting, and reconnecting to the stored address. Controls are found by their visible
 * Chinese labels, so changing a label string breaks these tests. The default controller stub is
 * created on first use, and every step that depends on time goes through passSeconds.
 */
package com.zentavan.solarcharger

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.data.AppPreferences
import com.zentavan.solarcharger.stubs.ChargeControllerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BluetoothTest : AppTest() {
    private val controller by lazy { ChargeControllerStub() }

    /**
     * The sheet's scan must be running before the stub advertises, so that its entry appears and
     * can be tapped. The two seconds let the link reach READY.
     */
    private fun connectFromSheet() {
        tap("连接蓝牙设备")
        controller.advertise()
        compose.waitForIdle()
        tap(controller.name)
        passSeconds(2)
    }

    @Test
    fun tappingAControllerShowsItsLiveReadingsAndStoresThem() {
        launch()
        tap("连接蓝牙设备")
        text("扫描中").assertIsDisplayed()
        controller.advertise()
        compose.waitForIdle()
        tap(controller.name)
        text("连接中").assertIsDisplayed()
        passSeconds(2)
        text("BLE 状态：READY").assertIsDisplayed()
        text("已连接").assertIsDisplayed()
        tap("关闭")
        text("BLE").assertIsDisplayed()
        text("输入 153.30W").assertIsDisplayed()
        text("输出 136.00W").assertIsDisplayed()
        text("41°C").assertIsDisplayed()
        text("--V 磷酸铁锂").assertIsDisplayed()

        // The counter rises 0.16 kWh within the day: the total shows 12.50 + 0.16.
        controller.reading = controller.reading.copy(cumulativeKwh = 12.50)
        passSeconds(1)
        // The statistics sit below the visible area, so the scrollable is moved to the battery
        // input power item first. waitUntil then allows up to five seconds for a report that
        // carries the new counter.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("电池输入功率"))
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("12.66")).fetchSemanticsNodes().isNotEmpty() }
        text("417.8").assertIsDisplayed()
        text("136.0").assertIsDisplayed()
        // A successful connection stores the address as the recent device, which the reconnect
        // test below starts from.
        assertEquals(controller.address, AppPreferences(app).recentDeviceAddress)
    }

    @Test
    fun scanListsOnlyControllersWithTheirSignal() {
        // The lower-case "arctech-2" is still listed while "Headphones" is left out despite its
        // strong −40 signal, so the filter goes by name and not by signal. −80 falls below the −70
        // edge that ProtocolTest checks, so it shows as weak.
        val weak = ChargeControllerStub("C8:47:8C:00:41:3B", "arctech-2", -80)
        val other = ChargeControllerStub("C8:47:8C:00:41:3C", "Headphones", -40)
        launch()
        tap("连接蓝牙设备")
        listOf(weak, controller, other).forEach { it.advertise() }
        compose.waitForIdle()
        text(controller.address).assertIsDisplayed()
        text("信号 中").assertIsDisplayed()
        text(weak.address).assertIsDisplayed()
        text("信号 弱").assertIsDisplayed()
        text("Headphones").assertDoesNotExist()
        // The weak stub advertised first, yet the list puts the medium-signal controller ahead of
        // it.
        assertEquals(listOf(controller.address, weak.address), viewModel().bleState.value.devices.map { it.address })
    }

    @Test
    fun aScanThatFindsNothingEndsAfter12Seconds() {
        launch()
        tap("连接蓝牙设备")
        // With no adverts, the 12-second scan window ends in an empty-list message and a rescan
        // button.
        passSeconds(12)
        text("未发现设备，可重新扫描").assertIsDisplayed()
        text("重新扫描").assertIsDisplayed()
    }

    @Test
    fun bluetoothPermissionsDeniedThenGrantedFromTheButton() {
        // Only notifications are pre-granted, so the launch asks for the Bluetooth permissions,
        // and the first answer denies them. Tapping the connect button asks again, and granting
        // starts the scan.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch(granted = false)
        answerPermissions(granted = false)
        text("蓝牙权限被拒绝，请在系统设置中允许后重试").assertIsDisplayed()

        tap("连接蓝牙设备")
        answerPermissions(granted = true)
        text("扫描中").assertIsDisplayed()
    }

    @Test
    fun bluetoothOffIsSwitchedOnBeforeTheSheetOpens() {
        launch(bluetoothOn = false)
        tap("连接蓝牙设备")
        // With the adapter off, the tap launches the system's enable request for a result instead
        // of opening the sheet. Once the adapter is on and RESULT_OK comes back, the sheet opens
        // and scanning starts.
        val request = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        text("扫描中").assertDoesNotExist()

        shadowOf(adapter).setEnabled(true)
        shadowOf(activity()).receiveResult(request.intent, Activity.RESULT_OK, null)
        compose.waitForIdle()
        text("扫描中").assertIsDisplayed()
    }

    @Test
    fun bluetoothSwitchedOffShowsTheErrorBanner() {
        launch()
        tap("连接蓝牙设备")
        shadowOf(adapter).setEnabled(false)
        // The scan is restarted after the adapter has gone off. Closing the sheet then leaves the
        // error banner and the connect button on the dashboard.
        tap("扫描中")
        tap("关闭")
        text("蓝牙未开启").assertIsDisplayed()
        text("连接蓝牙设备").assertIsDisplayed()
    }

    @Test
    @Config(instrumentedPackages = ["com.zentavan.solarcharger.ble"])
    fun aSilentControllerIsWarnedAboutThenDropped() {
        // Reporting is off from the start, so no reading ever arrives. Six seconds after
        // connecting the warning appears, and at eleven the link is dropped. Compare
        // BleControllerTest, where a link that had readings gets no warning.
        controller.reporting = false
        launch()
        connectFromSheet()
        passSeconds(4)
        text("已连接但未收到设备数据").assertIsDisplayed()
        passSeconds(5)
        text("超过 10 秒未收到有效数据，设备已断开").assertIsDisplayed()
        text("BLE 状态：DISCONNECTED").assertIsDisplayed()
    }

    @Test
    fun disconnectFromTheSheetTakesTheDashboardOffline() {
        launch()
        connectFromSheet()
        tap("断开连接")
        text("设备已断开").assertIsDisplayed()
        tap("关闭")
        text("未连接").assertIsDisplayed()
        text("连接蓝牙设备").assertIsDisplayed()
    }

    @Test
    fun theRememberedControllerReconnectsAtStartAndInTheForeground() {
        AppPreferences(app).recentDeviceAddress = controller.address
        launch()
        passSeconds(2)
        text("输入 153.30W").assertIsDisplayed()

        viewModel().disconnect()
        compose.waitForIdle()
        text("连接蓝牙设备").assertIsDisplayed()
        // Going down to CREATED and back to RESUMED passes through stop and resume, as when the
        // app comes back to the foreground.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        passSeconds(2)
        text("输入 153.30W").assertIsDisplayed()
    }

    @Test
    fun reconnectIsTriedOnceWhenPermissionsAreReadyAndNotDuringADemo() {
        AppPreferences(app).privacyAccepted = true
        AppPreferences(app).recentDeviceAddress = controller.address
        shadowOf(adapter).setEnabled(true)
        val viewModel = SolarViewModel(app)
        viewModel.onPermissionsReady()
        assertEquals(BlePhase.CONNECTING, viewModel.bleState.value.phase)
        viewModel.disconnect()
        viewModel.onPermissionsReady()
        viewModel.startDemo()
        viewModel.onForeground()
        assertEquals(BlePhase.DISCONNECTED, viewModel.bleState.value.phase)
    }
}
