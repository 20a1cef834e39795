/*
 * Tests BleController directly against a simulated charge controller. setUp turns the adapter on,
 * and time moves only when pass advances the looper. Each test pushes one stimulus in (a send, a
 * malformed frame, repeated adverts, a failed GATT connection or a link that goes silent) and then
 * reads the controller's state flow. connect is the shared precondition for the link tests: it
 * starts a link and requires READY after two seconds.
 */
package com.zentavan.solarcharger

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zentavan.solarcharger.ble.BleController
import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.protocol.MpptV413Protocol
import com.zentavan.solarcharger.stubs.ChargeControllerStub
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BleControllerTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ChargeControllerStub
    private lateinit var ble: BleController

    @Before
    fun setUp() {
        shadowOf(context.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        controller = ChargeControllerStub()
        ble = BleController(context)
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun connect() {
        ble.connect(controller.address)
        pass(2)
        assertEquals(BlePhase.READY, ble.state.value.phase)
    }

    @Test
    fun sendWritesASetFrameOnlyOverALink() {
        val set = MpptV413Protocol.buildSet(1, 12)
        // Before any link, send refuses and returns false. Once READY it writes the exact bytes,
        // and one second later the stub has read them as the set command (1, 12) with no frame
        // counted as invalid.
        assertFalse(ble.send(set))
        connect()
        assertTrue(ble.send(set))
        assertArrayEquals(set, shadowOf(controller.link()).latestWrittenBytes)
        pass(1)
        assertEquals(listOf(1 to 12), controller.setCommands)
        assertEquals(0, ble.state.value.invalidFrameCount)
    }

    @Test
    fun framesThatParseRejectsAreCounted() {
        connect()
        val link = controller.link()!!
        val characteristic = link.services.single().characteristics.single()
        // A report command (0x00) with only 3 payload bytes fails parse, as the 21-byte report in
        // ProtocolTest does. It is counted once, and the link stays READY instead of dropping.
        shadowOf(link).gattCallback.onCharacteristicChanged(link, characteristic, frame(0x00, ByteArray(3)))
        assertEquals(1, ble.state.value.invalidFrameCount)
        assertEquals(BlePhase.READY, ble.state.value.phase)
    }

    @Test
    fun scanKeepsOneEntryPerDeviceWithItsLatestSignal() {
        ble.startScan()
        controller.advertise()
        controller.rssi = -75
        // Two adverts from the same address merge into one entry, which carries the later RSSI of
        // −75.
        controller.advertise()
        val device = ble.state.value.devices.single()
        assertEquals(-75, device.rssi)
        assertEquals("ARCTECH-MPPT", device.name)
        // The scan stops on its own after 12 seconds and returns to IDLE. Because a device was
        // found, no message is set.
        pass(12)
        assertEquals(BlePhase.IDLE, ble.state.value.phase)
        assertNull(ble.state.value.message)
    }

    @Test
    fun aFailedLinkIsAnErrorWithItsStatus() {
        ble.connect(controller.address, "车棚控制器")
        assertEquals("车棚控制器", ble.state.value.connectedName)
        // GATT status 133 with a disconnect before READY turns into ERROR, with the status number
        // in the message. The address is cleared, while the name given to connect was shown as
        // soon as connecting began.
        shadowOf(controller.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(BlePhase.ERROR, ble.state.value.phase)
        assertEquals("连接失败（133）", ble.state.value.message)
        assertNull(ble.state.value.connectedAddress)
    }

    @Test
    @Config(instrumentedPackages = ["com.zentavan.solarcharger.ble"])
    fun silenceAfterReadingsIsNotWarnedAboutButEndsTheLinkAt10Seconds() {
        connect()
        controller.reporting = false
        // After readings have arrived, 7 silent seconds bring no warning. At 11 seconds the
        // 10-second limit has passed, so the link is dropped with the timeout message.
        pass(7)
        assertEquals(BlePhase.READY, ble.state.value.phase)
        assertNull(ble.state.value.message)
        pass(4)
        assertEquals(BlePhase.DISCONNECTED, ble.state.value.phase)
        assertEquals("超过 10 秒未收到有效数据，设备已断开", ble.state.value.message)
    }
}
