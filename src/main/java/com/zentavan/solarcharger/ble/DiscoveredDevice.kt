/*
 * Holds one scan result and derives a signal-strength label from its RSSI.
 */
package com.zentavan.solarcharger.ble

data class DiscoveredDevice(
    val address: String,
    val name: String,
    val rssi: Int,
) {
    /**
     * RSSI of -55 or higher gets the first label, -70 up to -56 the middle one, and anything lower
     * the last; for example, -60 maps to the middle label.
     */
    val signalLabel: String
        get() = when {
            rssi >= -55 -> "强"
            rssi >= -70 -> "中"
            else -> "弱"
        }
}
