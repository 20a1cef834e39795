/*
 * Builds the dashboard's lazy-list content from state and sizes that the caller passes in. A
 * header and a spacer always come first. The rest depends on `online`. When offline, it shows an
 * optional BLE error banner and a Bluetooth button. When online, it shows the energy panel, the
 * large metrics and a row of two small metric cards. Each private helper wraps one composable in
 * its own `item`, so every section becomes a separate lazy item in the order it is called.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zentavan.solarcharger.ble.BlePhase
import com.zentavan.solarcharger.ble.BleUiState
import com.zentavan.solarcharger.protocol.ProtectionAlert
import com.zentavan.solarcharger.protocol.Telemetry
import com.zentavan.solarcharger.ui.theme.Coral

/**
 * Wraps DashboardHeader in one lazy item. `onBluetooth` must be `noinline` because it is captured
 * by the non-inline `item` content lambda rather than invoked in place.
 */
@Suppress("FunctionName")
private inline fun LazyListScope.DashboardHeaderItem(
    online: Boolean,
    noinline onBluetooth: () -> Unit,
    alerts: List<ProtectionAlert>,
    telemetry: Telemetry?,
) = item {
    DashboardHeader(online, onBluetooth, alerts, telemetry)
}

/**
 * Same body as SpacingItem. Used for the `itemSpacing` gaps.
 */
@Suppress("FunctionName")
private inline fun LazyListScope.ItemSpacer(height: Dp) = item {
    Spacer(Modifier.height(height))
}

@Suppress("FunctionName")
private inline fun LazyListScope.BleErrorBannerItem(message: String) = item {
    BleErrorBanner(message)
}

@Suppress("FunctionName")
private inline fun LazyListScope.BluetoothButtonItem(
    noinline onBluetooth: () -> Unit,
) = item {
    BluetoothButton(onBluetooth)
}

/**
 * Forwards every argument unchanged, so a null `telemetry` reaches DashboardEnergy as is.
 */
@Suppress("FunctionName")
private inline fun LazyListScope.DashboardEnergyItem(
    telemetry: Telemetry?,
    darkDashboard: Boolean,
    alerts: List<ProtectionAlert>,
    demoScenario: DemoScenario,
    energyHeight: Dp,
    liveAccent: Color,
) = item {
    DashboardEnergy(
        telemetry = telemetry,
        darkDashboard = darkDashboard,
        alerts = alerts,
        demoScenario = demoScenario,
        energyHeight = energyHeight,
        liveAccent = liveAccent,
    )
}

/**
 * Used only for the `spacingTop` gap between the energy panel and the large metrics.
 */
@Suppress("FunctionName")
private inline fun LazyListScope.SpacingItem(height: Dp) = item {
    Spacer(Modifier.height(height))
}

@Suppress("FunctionName")
private inline fun LazyListScope.DashboardLargeMetricsItem(
    telemetry: Telemetry?,
    height: Dp,
) = item {
    DashboardLargeMetrics(telemetry, height)
}

@Suppress("FunctionName")
internal fun LazyListScope.DashboardLazyColumnContent(
    online: Boolean,
    bleState: BleUiState,
    onBluetooth: () -> Unit,
    alerts: List<ProtectionAlert>,
    telemetry: Telemetry?,
    itemSpacing: Dp,
    darkDashboard: Boolean,
    demoScenario: DemoScenario,
    energyHeight: Dp,
    liveAccent: Color,
    spacingTop: Dp,
    largeMetricHeight: Dp,
    smallMetricHeight: Dp,
) {
    // Header and first spacer are emitted in both connection states, so they stay at the top of
    // the list.
    DashboardHeaderItem(online, onBluetooth, alerts, telemetry)
    ItemSpacer(itemSpacing)

    // Offline shows no telemetry sections at all, even if a stale `telemetry` value is passed.
    if (!online) {
        // The error banner is only added while the BLE layer reports an error with a message
        if (bleState.phase == BlePhase.ERROR) {
            bleState.message?.let { BleErrorBannerItem(it) }
        }
        // The Bluetooth button appears offline whether or not the error banner was added.
        BluetoothButtonItem(onBluetooth)
    } else {
        DashboardEnergyItem(
            telemetry, darkDashboard, alerts, demoScenario, energyHeight, liveAccent
        )
        SpacingItem(spacingTop)
        DashboardLargeMetricsItem(telemetry, largeMetricHeight)
        ItemSpacer(itemSpacing)

        // Both small cards share one lazy item, so they scroll as a single row.
        item {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Null `telemetry` or null `totalEnergyKwh` gives a null pair. The card then falls
                // back to "--" with the unit "Wh". Otherwise the pair's first part is the value
                // text and its second part the unit.
                val totalEnergyDisplay = telemetry?.totalEnergyKwh?.asDynamicEnergy()
                // `weight(1f)` on both cards splits the padded row width equally, with a 12.dp gap
                // between them.
                DashboardMetricCard(
                    modifier = Modifier.weight(1f),
                    icon = 0xF5CA,
                    label = "累计发电量",
                    value = totalEnergyDisplay?.first ?: "--",
                    unit = totalEnergyDisplay?.second ?: "Wh",
                    valueColor = Coral,
                    height = smallMetricHeight,
                )
                DashboardMetricCard(
                    modifier = Modifier.weight(1f),
                    icon = 0xF5AE,
                    label = "电池输入功率",
                    value = telemetry?.chargingPowerW?.format(1) ?: "--",
                    unit = "W",
                    valueColor = Color(0xFF4F7C68),
                    height = smallMetricHeight,
                )
            }
        }
    }
}
