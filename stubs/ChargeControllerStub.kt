/*
 * Stand-in for the solar MPPT charge controller, a Bluetooth LE device that can't be had here.
 * It lives on Robolectric's Bluetooth shadows: a device in range named ARCTECH-…, with service
 * 0000ffe0 and one notify + write characteristic with its 0x2902 descriptor. Once the app writes
 * that descriptor it sends a V4.13 report frame every second, encoded from [reading]; a SET frame
 * written to it gets an ACK frame back. It is test and start support, not part of the app.
 */
package com.zentavan.solarcharger.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ChargeControllerStub(
    val address: String = "C8:47:8C:00:41:3A",
    val name: String = "ARCTECH-MPPT",
    var rssi: Int = -58,
) {
    /** What the controller measures; battery type is the protocol's code (1 GEL, 2 LFP, 3 Li). */
    data class Reading(
        val pvVoltageV: Double,
        val pvCurrentA: Double,
        val batteryVoltageV: Double,
        val batteryCurrentA: Double,
        val batteryType: Int,
        val temperatureC: Int,
        val cumulativeKwh: Double,
    )

    var reading = Reading(36.5, 4.2, 54.4, 2.5, 2, 41, 12.34)

    /** False leaves the controller silent though subscribed, as a hung one is. */
    var reporting = true

    /** The SET commands it acknowledged, as (command, value). */
    val setCommands = mutableListOf<Pair<Int, Int>>()

    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    private val handler = Handler(Looper.getMainLooper())
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val descriptor = BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)
    private val characteristic = BluetoothGattCharacteristic(
        FFE0,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply { addDescriptor(descriptor) }
    private val service = BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(characteristic)
    }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** One advertisement: every scan running on the phone now sees the controller. */
    fun advertise() {
        // Unlike a real BLE peripheral, which keeps advertising on its own, the stub is seen only
        // when advertise is called, and its result carries no advertisement data.
        val result = ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** The GATT link the app opened last, or null before any. */
    fun link(): BluetoothGatt? = gatt

    /**
     * Every connection request is accepted and comes up 200 ms of looper time later; unlike a real
     * radio link, it never fails or drops unless the app closes it.
     */
    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val appCallback = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        // The controller sees what the app writes; everything else goes on to the app as it is.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
                appCallback.onServicesDiscovered(gatt, status)

            override fun onCharacteristicChanged(gatt: BluetoothGatt, changed: BluetoothGattCharacteristic, value: ByteArray) =
                appCallback.onCharacteristicChanged(gatt, changed, value)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                appCallback.onDescriptorWrite(gatt, descriptor, status)
                if (subscribed()) {
                    handler.removeCallbacks(report)
                    handler.post(report)
                }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                appCallback.onCharacteristicWrite(gatt, written, status)
                @Suppress("DEPRECATION")
                answerSet(written.value)
            }
        })
        gatt = newGatt
        app = appCallback
        @Suppress("DEPRECATION")
        descriptor.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        // The link comes up a moment after the request, unless the app gave it up meanwhile.
        handler.postDelayed({ if (!shadow.isClosed) shadow.notifyConnection(address) }, 200)
    }

    @Suppress("DEPRECATION")
    private fun subscribed() = descriptor.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false

    private val report = object : Runnable {
        override fun run() {
            val link = gatt ?: return
            if (shadowOf(link).isClosed || !subscribed()) return
            if (reporting) send(reportFrame())
            handler.postDelayed(this, 1_000)
        }
    }

    private fun send(frame: ByteArray) {
        val link = gatt ?: return
        if (!shadowOf(link).isClosed) app?.onCharacteristicChanged(link, characteristic, frame)
    }

    /** A SET frame (AA 55, command 1–5, length 1, value, CRC, CR LF) is acknowledged with 0x81. */
    private fun answerSet(bytes: ByteArray?) {
        if (bytes == null || bytes.size != 9 || bytes[0] != 0xAA.toByte() || bytes[1] != 0x55.toByte()) return
        val body = bytes.copyOfRange(2, 5)
        val crc = crc16(body)
        if (bytes[5] != crc.toByte() || bytes[6] != (crc shr 8).toByte()) return
        val command = body[0].toInt() and 0xFF
        if (command !in 1..5 || body[1].toInt() != 1) return
        val value = body[2].toInt() and 0xFF
        setCommands += command to value
        handler.post { send(frame(0x81, byteArrayOf(command.toByte(), value.toByte()))) }
    }

    /** The 22-byte V4.13 report, big-endian, in hundredths where the protocol scales. */
    private fun reportFrame(): ByteArray {
        val r = reading
        val payload = ByteBuffer.allocate(22)
            .putShort(hundredths(r.pvVoltageV)).putShort(hundredths(r.pvCurrentA))
            .putShort(hundredths(r.batteryVoltageV)).putShort(hundredths(r.batteryCurrentA))
            .put(r.batteryType.toByte()).put(r.temperatureC.toByte())
            .put(MAX_CURRENT_A.toByte()).put(MAX_VOLTAGE_V.toByte())
            .putShort(hundredths(r.cumulativeKwh))
            .putShort(SETTING_VOLTAGE_OFFSET.toShort()).putShort(CAPACITY_AH.toShort())
            .putShort(CHARGE_MINUTES.toShort()).putShort(MAX_ENERGY_PER_SUN.toShort())
            .array()
        return frame(0x00, payload)
    }

    private fun frame(command: Int, payload: ByteArray): ByteArray {
        val body = byteArrayOf(command.toByte(), payload.size.toByte()) + payload
        val crc = crc16(body)
        return byteArrayOf(0xAA.toByte(), 0x55) + body + byteArrayOf(crc.toByte(), (crc shr 8).toByte(), 0x0D, 0x0A)
    }

    private fun hundredths(value: Double): Short = Math.round(value * 100).toInt().toShort()

    /** CRC-16/MODBUS over command, length and payload; sent low byte first. */
    private fun crc16(bytes: ByteArray): Int = bytes.fold(0xFFFF) { start, byte ->
        (0 until 8).fold(start xor (byte.toInt() and 0xFF)) { crc, _ ->
            if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
        }
    }

    companion object {
        private val FFE0: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // The controller's own settings, sent in every report.
        private const val MAX_CURRENT_A = 30
        private const val MAX_VOLTAGE_V = 100
        private const val SETTING_VOLTAGE_OFFSET = -12
        private const val CAPACITY_AH = 100
        private const val CHARGE_MINUTES = 95
        private const val MAX_ENERGY_PER_SUN = 850
    }
}
