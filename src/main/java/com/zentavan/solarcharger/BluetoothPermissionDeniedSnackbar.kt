/*
 * Shows a fixed Bluetooth-permission message through the shared snackbar state. The call suspends
 * until that snackbar is dismissed.
 */
package com.zentavan.solarcharger

import androidx.compose.material3.SnackbarHostState

class BluetoothPermissionDeniedSnackbar (
        private val snackbarHostState: SnackbarHostState
    ) {
        suspend operator fun invoke() {
            snackbarHostState.showSnackbar("蓝牙权限被拒绝，请在系统设置中允许后重试")
        }
    }
