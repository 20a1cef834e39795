/*
 * Exposes Bluetooth connection state, live or demo charger readings, and stored privacy and theme
 * settings to the UI as state flows. Readings collected from the Bluetooth controller are
 * published only while no demo scenario is set. Each reading from a connected device is written to
 * the sample store and then gets its rolling 24-hour energy figure. A demo replaces live data:
 * startDemo sets the scenario and launches the loop that fills the telemetry flow, and stopDemo
 * clears both. Automatic reconnection to the last device is tried once when permissions are ready
 * and again on each return to the foreground.
 */
package com.zentavan.solarcharger

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.zentavan.solarcharger.ble.BleController
import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.ble.BleUiState
import com.zentavan.solarcharger.ble.DiscoveredDevice
import com.zentavan.solarcharger.data.AppPreferences
import com.zentavan.solarcharger.data.EnergySampleStore
import com.zentavan.solarcharger.protocol.BatteryType
import com.zentavan.solarcharger.protocol.Telemetry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SolarViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = AppPreferences(application)
    private val sampleStore = EnergySampleStore(application)
    val bleController = BleController(application)

    val bleState: StateFlow<BleUiState> = bleController.state
    private val _privacyAccepted = MutableStateFlow(preferences.privacyAccepted)
    val privacyAccepted: StateFlow<Boolean> = _privacyAccepted.asStateFlow()
    private val _darkTheme = MutableStateFlow(preferences.darkTheme)
    val darkTheme: StateFlow<Boolean> = _darkTheme.asStateFlow()
    /**
     * Internal rather than private so the demo loop extension can write readings directly.
     */
    internal val _telemetry = MutableStateFlow<Telemetry?>(null)
    val telemetry: StateFlow<Telemetry?> = _telemetry.asStateFlow()
    /**
     * The demo loop keeps running only while this is non-null, so setting it to null also ends
     * that loop.
     */
    internal val _demoScenario = MutableStateFlow<DemoScenario?>(null)
    val demoScenario: StateFlow<DemoScenario?> = _demoScenario.asStateFlow()

    private var demoJob: Job? = null

    /**
     * Ensures onPermissionsReady reconnects only the first time it is called in this view model's
     * lifetime.
     */
    private var reconnectAttempted = false

    init {
        // Publish live readings, remember the connected device and store each sample off the main thread.
        viewModelScope.launch {
            bleController.telemetry.collect { currentTelemetry ->
                // While a demo runs, the demo loop owns the telemetry.
                if (_demoScenario.value == null) _telemetry.value = currentTelemetry
                // Readings that arrive with no connected address are shown but not remembered or
                // stored.
                val rawAddress = bleState.value.connectedAddress ?: return@collect
                preferences.recentDeviceAddress = rawAddress
                preferences.recentDeviceName = bleState.value.connectedName
                // Each sample is written in its own job on the IO pool so disk writes never stall
                // the collector, so separate writes may finish out of order. The reading then gets
                // its 24-hour figure, unless a newer one has replaced it meanwhile.
                launch(Dispatchers.IO) {
                    sampleStore.record(rawAddress, currentTelemetry)
                    // When the store returns no 24-hour delta, the figure falls back to 0.0.
                    val energy24h = sampleStore.rolling24hDelta(rawAddress) ?: 0.0
                    // The swap succeeds only if the flow still holds this exact reading; if a
                    // newer reading arrived during the write, the newer one stays.
                    _telemetry.compareAndSet(currentTelemetry, currentTelemetry.copy(energy24hKwh = energy24h))
                }
            }
        }

        // Clears the reading on a disconnect, or on an error with no connection left, but leaves
        // demo readings alone.
        viewModelScope.launch {
            bleState.collect { uiState ->
                if (_demoScenario.value == null &&
                    (uiState.phase == BlePhase.DISCONNECTED ||
                        (uiState.phase == BlePhase.ERROR && uiState.connectedAddress == null))
                ) {
                    _telemetry.value = null
                }
            }
        }
    }

    fun acceptPrivacy() {
        preferences.privacyAccepted = true
        _privacyAccepted.value = true
    }

    fun setDarkTheme(enabled: Boolean) {
        preferences.darkTheme = enabled
        _darkTheme.value = enabled
    }

    fun startScan() {
        stopDemo()
        bleController.startScan()
    }

    fun stopScan() {
        bleController.stopScan()
    }

    fun connect(device: DiscoveredDevice) {
        stopDemo()
        bleController.connect(device.address, device.name)
    }

    fun disconnect() {
        if (_demoScenario.value != null) {
            stopDemo()
        } else {
            // Live disconnects pass a fixed message to the controller; during a demo, only the
            // demo is stopped and the Bluetooth link is left alone.
            bleController.disconnect("设备已断开")
        }
    }

    fun startDemo(scenario: DemoScenario = DemoScenario.NORMAL) {
        // Cancelling first ensures only one demo loop writes telemetry at a time.
        demoJob?.cancel()
        // The scenario must be set before launch, since the loop exits at once when it reads null.
        _demoScenario.value = scenario
        demoJob = viewModelScope.launch {
            runDemoTelemetry()
        }
    }

    fun setDemoScenario(scenario: DemoScenario) {
        // Choosing the scenario already running does not restart the loop, so its tick count keeps
        // going.
        if (_demoScenario.value == scenario) return
        startDemo(scenario)
    }

    fun stopDemo() {
        demoJob?.cancel()
        demoJob = null
        // Telemetry is cleared only when a demo was active, so calls from startScan or connect
        // without a demo keep the live reading.
        if (_demoScenario.value != null) {
            _demoScenario.value = null
            _telemetry.value = null
        }
    }

    fun onPermissionsReady() {
        if (reconnectAttempted) return
        reconnectAttempted = true
        reconnectRecentDevice()
    }

    fun onForeground() {
        val phase = bleState.value.phase
        // Reconnects only after privacy is accepted, with no demo running, and while the link is
        // idle or disconnected.
        if (_privacyAccepted.value && _demoScenario.value == null &&
            phase in setOf(BlePhase.IDLE, BlePhase.DISCONNECTED)
        ) {
            reconnectRecentDevice()
        }
    }

    private fun reconnectRecentDevice() {
        val address = preferences.recentDeviceAddress ?: return
        // Nothing is attempted while Bluetooth is off.
        if (!bleController.isBluetoothEnabled) return
        bleController.connect(address, preferences.recentDeviceName)
    }

    fun bluetoothEnableIntent(): Intent {
        return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }

    fun isBluetoothEnabled(): Boolean {
        val manager = getApplication<Application>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter?.isEnabled == true
    }

    // Builds a synthetic reading that varies slightly with the tick; standby and alarm override a few fields.
    internal fun createDemoTelemetry(scenario: DemoScenario, tick: Int): Telemetry {
        // The wave repeats every five ticks: tick 7 gives 7 % 5 = 2, so wave 0.24 and
        // currentOffset 0.012.
        val wave = tick % 5 * 0.12
        val currentOffset = wave / 20
        val base = Telemetry(
            35.0 + wave,
            2.0 + currentOffset,
            60.0 + wave / 4,
            currentOffset + 1.12,
            BatteryType.GEL,
            16,
            13,
            5,
            0.01 * tick + 12.4,
            tick % 2 + 25,
            413,
            0,
            tick * 0.001 + 1.347,
        )
        // Standby and alarm start from the same base reading and replace only the fields named
        // below.
        return when (scenario) {
            DemoScenario.NORMAL -> base
            DemoScenario.STANDBY -> base.copy(
                pvVoltageV = 18.2,
                pvCurrentA = 0.0,
                batteryCurrentA = 0.0,
                pcbTemperatureC = 31,
            )
            DemoScenario.ALARM -> base.copy(
                pvVoltageV = 62.5,
                pvCurrentA = 4.8,
                batteryCurrentA = 21.2,
                pcbTemperatureC = 86,
                protectionBits = 21,
            )
        }
    }

    /**
     * The demo job is cancelled before the controller and store are closed.
     */
    override fun onCleared() {
        demoJob?.cancel()
        bleController.close()
        sampleStore.close()
        super.onCleared()
    }
}
