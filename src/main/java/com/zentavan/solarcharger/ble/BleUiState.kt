package com.zentavan.solarcharger.ble

data class BleUiState(
    val phase: BlePhase = BlePhase.IDLE,
    val devices: List<DiscoveredDevice> = emptyList(),
    val connectedAddress: String? = null,
    val connectedName: String? = null,
    val message: String? = null,
    val invalidFrameCount: Int = 0,
    val configuredUuid: Boolean = listOf(
        "0000ffe0-0000-1000-8000-00805f9b34fb",
        "0000ffe0-0000-1000-8000-00805f9b34fb",
        "0000ffe0-0000-1000-8000-00805f9b34fb",
    ).none { it.isBlank() },
)
