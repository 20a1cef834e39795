/*
 * Shows two equal-width energy cards in one row, both filled from an optional Telemetry reading.
 * With null telemetry both values show "--". The 24-hour card keeps its "kWh" unit, and the total
 * card falls back to "Wh".
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zentavan.solarcharger.protocol.Telemetry
import com.zentavan.solarcharger.ui.theme.Cyan

private class PowerMetricsRow(
    private val telemetry: Telemetry?
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // asDynamicEnergy is computed once, so the total card's value (first) and unit
            // (second) come from the same conversion.
            val totalEnergyDisplay = telemetry?.let { it.totalEnergyKwh.asDynamicEnergy() }
            // Both cards use weight(1f), so each takes half of the row width left after the 12dp
            // gap.
            MetricCard(
                modifier = Modifier.weight(1f),
                title = "24H 发电量",
                value = telemetry?.let { it.energy24hKwh.format(2) } ?: "--",
                unit = "kWh",
                accent = Cyan
            )
            MetricCard(
                modifier = Modifier.weight(1f),
                title = "累计发电量",
                value = totalEnergyDisplay?.first ?: "--",
                unit = totalEnergyDisplay?.second ?: "Wh",
                accent = Color(0xFF33A16C)
            )
        }
    }
}
