/*
 * Holds one immutable snapshot of the BLE screen's state. Changes are made by building new
 * instances, for example with the data class copy().
 */
package com.zentavan.solarcharger.ble

import com.zentavan.solarcharger.BuildConfig

/**
 * configuredUuid defaults to true only when none of the service, notify and write UUIDs from
 * BuildConfig is blank.
 */
data class BleUiState(
    val phase: BlePhase = BlePhase.IDLE,
    val devices: List<DiscoveredDevice> = emptyList(),
    val connectedAddress: String? = null,
    val connectedName: String? = null,
    val message: String? = null,
    val invalidFrameCount: Int = 0,
    val configuredUuid: Boolean = listOf(
        BuildConfig.BLE_SERVICE_UUID,
        BuildConfig.BLE_NOTIFY_UUID,
        BuildConfig.BLE_WRITE_UUID,
    ).none { it.isBlank() },
)
