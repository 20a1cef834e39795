/*
 * Bundles everything openDeviceManager needs into a no-argument callback, so a button can trigger
 * it without capturing these values itself. The two launchers, the required permission list, the
 * demo scenario and both mutable flags pass straight through unchanged. openDeviceManager alone
 * decides how they are used.
 */
package com.zentavan.solarcharger

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class OpenDevicesAction (
        private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        private val requiredPermissions: Array<String>,
        private val viewModel: SolarViewModel,
        private val enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
        private val demoScenario: State<DemoScenario?>,
        private val showDevices: MutableState<Boolean>,
        private val context: Context,
        private val openDevicesAfterPermission: MutableState<Boolean>
    ) : () -> Unit {
        /**
         * State holders are forwarded rather than their current values, so anything
         * openDeviceManager reads reflects the state at click time, not at construction.
         */
        override fun invoke() {
            openDeviceManager(permissionLauncher, requiredPermissions, viewModel, enableBluetoothLauncher, demoScenario, showDevices, context, openDevicesAfterPermission)
        }
    }
