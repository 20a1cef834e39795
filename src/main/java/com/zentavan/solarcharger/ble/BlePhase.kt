/*
 * Lists the states a BLE connection can be in, including disconnected and error.
 */
package com.zentavan.solarcharger.ble

enum class BlePhase { IDLE, SCANNING, CONNECTING, CONNECTED_WAITING_DATA, READY, DISCONNECTED, ERROR }
