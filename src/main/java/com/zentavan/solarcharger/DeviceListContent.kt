/*
 * Emits one row per discovered device, keyed by address, then one log panel item after all rows;
 * each row's flags come from matching its address against the state's connected address.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.ble.BleUiState
import com.zentavan.solarcharger.ble.DiscoveredDevice

internal fun LazyListScope.deviceListContent(
    bleState: BleUiState,
    onConnect: (DiscoveredDevice) -> Unit,
) {
    items(
        items = bleState.devices,
        key = { device -> device.address },
    ) { device ->
        DeviceRow(
            device = device,
            connecting = bleState.phase == BlePhase.CONNECTING && bleState.connectedAddress == device.address,
            connected = bleState.connectedAddress == device.address,
            onClick = { onConnect(device) },
        )
    }
    item {
        BleLogPanel()
    }
}
