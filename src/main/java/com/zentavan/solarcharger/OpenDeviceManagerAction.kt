/*
 * Turns openDeviceManager into a no-argument handler. Each call passes the eight captured values
 * through unchanged, in constructor order, so what the handler does depends wholly on
 * openDeviceManager.
 */
package com.zentavan.solarcharger

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The State and MutableState references are captured rather than their values, so
 * openDeviceManager reads and writes the current state at the time of each call.
 */
private class OpenDeviceManagerAction(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val requiredPermissions: Array<String>,
    private val viewModel: SolarViewModel,
    private val enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val demoScenarioState: State<DemoScenario?>,
    private val showDevicesState: MutableState<Boolean>,
    private val context: Context,
    private val openDevicesAfterPermissionState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            openDeviceManager(permissionLauncher, requiredPermissions, viewModel, enableBluetoothLauncher, demoScenarioState, showDevicesState, context, openDevicesAfterPermissionState)
    }
}
