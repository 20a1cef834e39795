/*
 * Shows a fixed notification-permission notice through the shared snackbar state. The call
 * suspends until that snackbar is dismissed.
 */
package com.zentavan.solarcharger

import androidx.compose.material3.SnackbarHostState

class NotificationDeniedSnackbar (
        private val snackbarHostState: SnackbarHostState
    ) {
        suspend operator fun invoke() {
            snackbarHostState.showSnackbar("未开启通知权限，其他功能仍可正常使用")
        }
    }
