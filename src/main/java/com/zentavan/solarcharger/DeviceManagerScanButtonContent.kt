/*
 * Returns composable row content for the scan button. The `bleState` passed in is captured, so the
 * content reflects only that state. While the phase is SCANNING it shows a 16.dp progress spinner,
 * an 8.dp gap and the scanning label. Every other phase shows only the rescan label.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.ble.BleUiState

internal inline fun DeviceManagerScanButtonContent(bleState: BleUiState): @Composable RowScope.() -> Unit = {
    if (bleState.phase == BlePhase.SCANNING) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text("扫描中")
    } else {
        Text("重新扫描")
    }
}
