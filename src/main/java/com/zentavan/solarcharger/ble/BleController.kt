/*
 * Manages one Bluetooth LE link to a device. It runs a timed scan filtered by advertised name,
 * opens a GATT connection, finds a notify and a write characteristic, and subscribes to the notify
 * one. Notification bytes pass through BleFrameDecoder into frames that MpptV413Protocol parses,
 * and report frames are published as Telemetry. Progress and errors reach the UI only through the
 * state flow, as a BlePhase plus a message, with fail() as the shared error path. The scan
 * auto-stop, a one-second data watchdog and, from Android 8, the GATT callbacks all run on the
 * main-looper handler. send() works only after connect() has led to service discovery, and close()
 * releases the scan, the watchdog and the link.
 */
package com.zentavan.solarcharger.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zentavan.solarcharger.BuildConfig
import com.zentavan.solarcharger.protocol.BleFrameDecoder
import com.zentavan.solarcharger.protocol.MpptFrame
import com.zentavan.solarcharger.protocol.MpptV413Protocol
import com.zentavan.solarcharger.protocol.Telemetry
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class BleController(
    private val context: Context,
) {
    /**
     * Null when the system offers no Bluetooth service; adapter is re-read on each access rather
     * than cached.
     */
    private val manager: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter?
        get() = manager?.adapter

    private val mainHandler = Handler(Looper.getMainLooper())
    private val decoder = BleFrameDecoder()
    /**
     * Keyed by address, so repeated scan results for one device replace its entry and refresh its
     * RSSI instead of adding duplicates.
     */
    private val seenDevices = LinkedHashMap<String, DiscoveredDevice>()
    /**
     * Trimmed once; when blank, the scan callback keeps every device instead of filtering by name
     * prefix.
     */
    private val expectedDeviceName = BuildConfig.BLE_DEVICE_NAME.trim()
    private var gatt: BluetoothGatt? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var scanStopTask: Runnable? = null
    private var dataWatchdogTask: Runnable? = null
    /**
     * Wall-clock milliseconds of the last parsed report, or of the moment of connection; the
     * watchdog measures elapsed time from it.
     */
    private var lastValidFrameAt = 0L

    private val _state = MutableStateFlow(BleUiState())
    val state: StateFlow<BleUiState> = _state.asStateFlow()

    /**
     * tryEmit never suspends. Once eight values are buffered for a slow collector, it returns
     * false and that reading is dropped; with no collector at all, readings are discarded.
     */
    private val _telemetry = MutableSharedFlow<Telemetry>(extraBufferCapacity = 8)
    val telemetry: SharedFlow<Telemetry> = _telemetry.asSharedFlow()

    val isBluetoothEnabled: Boolean
        get() = adapter?.isEnabled == true

    @SuppressLint("MissingPermission")
    fun startScan(durationMillis: Long = 12_000L) {
        val currentAdapter = adapter ?: return fail("此设备不支持蓝牙")
        if (!currentAdapter.isEnabled) return fail("蓝牙未开启")
        try {
            // Stopping first cancels any pending auto-stop task, so a second call restarts the
            // timer instead of letting the old one end the new scan early.
            stopScan()
            seenDevices.clear()
            _state.value = _state.value.copy(
                phase = BlePhase.SCANNING,
                devices = emptyList(),
                message = null,
            )
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // The phase is already SCANNING here, so fail() moves it straight to ERROR.
            val scanner = currentAdapter.bluetoothLeScanner ?: return fail("无法启动蓝牙扫描")
            scanner.startScan(null, settings, scanCallback)
            // When the timer fires, the phase returns to IDLE. A message is set only if the
            // filtered list is still empty, so an unproductive scan is reported rather than
            // silently ending.
            val stopTask = Runnable {
                stopScan()
                if (_state.value.devices.isEmpty()) {
                    _state.value = _state.value.copy(phase = BlePhase.IDLE, message = "未发现设备，可重新扫描")
                } else {
                    _state.value = _state.value.copy(phase = BlePhase.IDLE, message = null)
                }
            }
            scanStopTask = stopTask
            mainHandler.postDelayed(stopTask, durationMillis)
        } catch (_: SecurityException) {
            fail("缺少蓝牙扫描权限")
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Removing the queued task keeps an earlier scan timer from firing after a manual stop or
        // a restart.
        scanStopTask?.let { mainHandler.removeCallbacks(it) }
        scanStopTask = null
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
            Unit
        }
        // The reset is limited to SCANNING so that ERROR, CONNECTING or READY set elsewhere is not
        // overwritten when connect() or close() stops the scan.
        if (_state.value.phase == BlePhase.SCANNING) {
            _state.value = _state.value.copy(phase = BlePhase.IDLE)
        }
    }

    @SuppressLint("MissingPermission")
    fun connect(address: String, displayName: String? = null) {
        val currentAdapter = adapter ?: return fail("此设备不支持蓝牙")
        if (!currentAdapter.isEnabled) return fail("蓝牙未开启")
        try {
            stopScan()
            // Any previous link is closed and the decoder emptied before connecting, so leftover
            // bytes from an older device cannot join the first frame of the new one.
            closeGatt()
            decoder.clear()
            val device = currentAdapter.getRemoteDevice(address)
            _state.value = _state.value.copy(
                phase = BlePhase.CONNECTING,
                connectedAddress = address,
                connectedName = displayName ?: device.name ?: "MPPT 设备",
                message = null,
            )
            // autoConnect false makes a direct connection attempt. TRANSPORT_LE forces LE on
            // dual-mode devices. From Android 8 the callbacks run on the main thread, like every
            // other change of the state; before it they come on a binder thread.
            gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The handler argument delivers GATT callbacks on the main looper; the older
                // overload has no such parameter.
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mainHandler)
            } else {
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }
        } catch (_: IllegalArgumentException) {
            fail("设备地址无效")
        } catch (_: SecurityException) {
            fail("缺少蓝牙连接权限")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect(message: String? = null) {
        // The watchdog is stopped first so it cannot fire a second disconnect while the link is
        // going down.
        dataWatchdogTask?.let { mainHandler.removeCallbacks(it) }
        dataWatchdogTask = null
        try {
            // disconnect() is asynchronous; the later STATE_DISCONNECTED callback is what closes
            // the GATT. If permission is refused, the link is closed here directly.
            gatt?.disconnect()
        } catch (_: SecurityException) {
            closeGatt()
        }
        // The state is set immediately and to DISCONNECTED, so the callback's early return keeps
        // this message instead of replacing it with its own.
        _state.value = _state.value.copy(
            phase = BlePhase.DISCONNECTED,
            connectedAddress = null,
            connectedName = null,
            message = message,
        )
    }

    @SuppressLint("MissingPermission")
    fun send(bytes: ByteArray): Boolean {
        // Returns false until service discovery has chosen a write characteristic, and after
        // closeGatt() has cleared it.
        val characteristic = writeCharacteristic ?: return false
        val currentGatt = gatt ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the result is a status code, so success means it equals
                // GATT_SUCCESS.
                currentGatt.writeCharacteristic(
                    characteristic,
                    bytes,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                // On older versions the value is staged on the characteristic, and the Boolean
                // only says the write was queued, not that it completed.
                @Suppress("DEPRECATION")
                characteristic.value = bytes
                @Suppress("DEPRECATION")
                currentGatt.writeCharacteristic(characteristic)
            }
        } catch (_: SecurityException) {
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun close() {
        stopScan()
        dataWatchdogTask?.let { mainHandler.removeCallbacks(it) }
        closeGatt()
    }

    @SuppressLint("MissingPermission")
    private fun subscribe(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        try {
            // Local notification must be enabled before the descriptor write, or the stack drops
            // incoming values even once the device sends them.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                fail("启用设备数据通知失败")
                return
            }
            // The standard Client Characteristic Configuration descriptor; the device only starts
            // sending after this is written.
            val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            if (descriptor == null) {
                fail("设备数据特征缺少通知描述符")
                return
            }
            // Indication wins when both bits are set; for example, properties with NOTIFY and
            // INDICATE both set get ENABLE_INDICATION_VALUE.
            val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        } catch (_: SecurityException) {
            fail("缺少蓝牙连接权限")
        }
    }

    private fun processIncoming(bytes: ByteArray) {
        // The decoder buffers partial input, so one notification may yield zero, one or several
        // complete frames.
        decoder.append(bytes).forEach { rawFrame ->
            try {
                when (val frame = MpptV413Protocol.parse(rawFrame)) {
                    is MpptFrame.Report -> {
                        // Only report frames count as valid data; acks and unknown frames neither
                        // reset the watchdog clock nor change the phase.
                        lastValidFrameAt = System.currentTimeMillis()
                        _state.value = _state.value.copy(phase = BlePhase.READY, message = null)
                        _telemetry.tryEmit(frame.telemetry)
                    }

                    is MpptFrame.Ack -> Unit
                    is MpptFrame.Unknown -> Unit
                }
            } catch (_: IllegalArgumentException) {
                // A frame the parser rejects increments the counter but does not stop processing
                // the remaining frames from the same chunk.
                _state.value = _state.value.copy(invalidFrameCount = _state.value.invalidFrameCount + 1)
            }
        }
    }

    // Checks every second: warns after 5 s without a valid frame, disconnects after 10 s.
    private fun startDataWatchdog() {
        dataWatchdogTask?.let { mainHandler.removeCallbacks(it) }
        val task = object : Runnable {
            override fun run() {
                // Example: connected at t=0 with no data; the warning branch sets its message from
                // the 5 s tick onward, and the 10 s tick disconnects. Once a report sets READY,
                // the warning is skipped, but silence of 10 s still disconnects.
                val elapsed = System.currentTimeMillis() - lastValidFrameAt
                when {
                    // This branch does not reschedule, and disconnect() clears the task, so the
                    // watchdog ends here.
                    elapsed >= DATA_TIMEOUT_MS -> disconnect("超过 10 秒未收到有效数据，设备已断开")
                    elapsed >= DATA_WARNING_MS && _state.value.phase == BlePhase.CONNECTED_WAITING_DATA -> {
                        _state.value = _state.value.copy(message = "已连接但未收到设备数据")
                        mainHandler.postDelayed(this, 1_000L)
                    }
                    else -> mainHandler.postDelayed(this, 1_000L)
                }
            }
        }
        dataWatchdogTask = task
        mainHandler.postDelayed(task, 1_000L)
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results without an address are ignored because the address is the map key and the
            // later connect target.
            val address = result.device.address ?: return
            // The advertised name is preferred. device.name can throw without the connect
            // permission, so the fallback then uses only the scan record.
            val name = try {
                result.scanRecord?.deviceName ?: result.device.name ?: "未命名 BLE 设备"
            } catch (_: SecurityException) {
                result.scanRecord?.deviceName ?: "未命名 BLE 设备"
            }
            // Example: expected prefix "ABC" keeps a device advertising " abc-12" (trimmed, case
            // ignored) and skips one named "XYZ".
            if (expectedDeviceName.isNotBlank() && !name.trim().startsWith(expectedDeviceName, ignoreCase = true)) {
                return
            }
            seenDevices[address] = DiscoveredDevice(address, name, result.rssi)
            // The list is re-sorted on each result, strongest signal first, so RSSI -40 precedes
            // -70.
            _state.value = _state.value.copy(
                devices = seenDevices.values.sortedByDescending { it.rssi },
                message = null,
            )
        }

        override fun onScanFailed(errorCode: Int) {
            fail("扫描失败（错误码 $errorCode）")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The callback's object is stored again so the field matches the link that
                    // reported the change.
                    this@BleController.gatt = gatt
                    _state.value = _state.value.copy(
                        phase = BlePhase.CONNECTED_WAITING_DATA,
                        message = "已连接，正在读取设备数据",
                    )
                    // Resetting the clock here makes the watchdog count from connection time, not
                    // from an older session.
                    lastValidFrameAt = System.currentTimeMillis()
                    // Discovery completes in onServicesDiscovered, which picks characteristics and
                    // subscribes.
                    gatt.discoverServices()
                    startDataWatchdog()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    dataWatchdogTask?.let { mainHandler.removeCallbacks(it) }
                    dataWatchdogTask = null
                    // Closing on every disconnect releases the client and clears both
                    // characteristics, so send() fails until the next connect.
                    closeGatt()
                    // disconnect() has set the state and its message already; the link is only closed.
                    if (_state.value.phase == BlePhase.DISCONNECTED) return
                    // A non-success status, such as a failed first connect, ends in ERROR with the
                    // numeric code instead of a plain disconnect.
                    _state.value = _state.value.copy(
                        phase = if (status == BluetoothGatt.GATT_SUCCESS) BlePhase.DISCONNECTED else BlePhase.ERROR,
                        connectedAddress = null,
                        connectedName = null,
                        message = if (status == BluetoothGatt.GATT_SUCCESS) "设备已断开" else "连接失败（$status）",
                    )
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("读取蓝牙服务失败")
                return
            }
            val candidates = gatt.services.flatMap { service -> service.characteristics }
            val preferredService = BuildConfig.BLE_SERVICE_UUID.toUuidOrNull()
            val preferredNotify = BuildConfig.BLE_NOTIFY_UUID.toUuidOrNull()
            val preferredWrite = BuildConfig.BLE_WRITE_UUID.toUuidOrNull()
            // With a preferred service configured, only its characteristics are considered.
            val serviceCandidates = if (preferredService != null) {
                // If the configured service is absent, the list is empty and the notify lookup
                // below fails.
                gatt.services.firstOrNull { it.uuid == preferredService }?.characteristics ?: emptyList()
            } else {
                candidates
            }
            // A configured UUID is tried first. If it is absent or unmatched, the elvis falls back
            // to the first characteristic with a notify or indicate bit.
            notifyCharacteristic = preferredNotify?.let { uuid ->
                serviceCandidates.firstOrNull { it.uuid == uuid }
            } ?: serviceCandidates.firstOrNull { characteristic ->
                characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            }
            // A missing write characteristic is not an error here; it only makes send() return
            // false.
            writeCharacteristic = preferredWrite?.let { uuid ->
                serviceCandidates.firstOrNull { it.uuid == uuid }
            } ?: serviceCandidates.firstOrNull { characteristic ->
                characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            val notifyCharacteristic = notifyCharacteristic
            if (notifyCharacteristic == null) {
                fail("未找到可订阅的数据特征，请配置 BLE UUID")
                return
            }
            subscribe(gatt, notifyCharacteristic)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older Android versions deliver the value on the characteristic itself; from Android
            // 13 the overload below receives it as a parameter.
            characteristic.value?.let(::processIncoming)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            processIncoming(value)
        }
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        // The fields are cleared before close() so nothing reads a closed GATT, even if close
        // throws.
        val closing = gatt
        gatt = null
        notifyCharacteristic = null
        writeCharacteristic = null
        try {
            closing?.close()
        } catch (_: SecurityException) {
            Unit
        }
    }

    /**
     * Only the phase and message change; the connection, address and name are left as they are.
     */
    private fun fail(message: String) {
        _state.value = _state.value.copy(phase = BlePhase.ERROR, message = message)
    }

    /**
     * Blank config yields null, meaning no preference. A malformed UUID is also null instead of
     * throwing, so it falls back to matching by property.
     */
    private fun String.toUuidOrNull(): UUID? = if (isBlank()) null else runCatching { UUID.fromString(this) }.getOrNull()

    companion object {
        private const val DATA_WARNING_MS = 5_000L
        private const val DATA_TIMEOUT_MS = 10_000L
        private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
