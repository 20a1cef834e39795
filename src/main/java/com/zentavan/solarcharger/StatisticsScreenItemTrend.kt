/*
 * Draws the PV trend card as a lazy-list item. It shows voltage and current from the latest
 * telemetry, or dash placeholders with units while telemetry is null.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zentavan.solarcharger.protocol.Telemetry
import com.zentavan.solarcharger.ui.theme.Cyan

class StatisticsScreenItemTrend (
        private val telemetry: Telemetry?
    ) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            TrendCard(
                title = "PV / 太阳能",
                leftLabel = "PV 电压",
                leftValue = telemetry?.let { "${it.pvVoltageV.format(2)} V" } ?: "-- V",
                rightLabel = "PV 电流",
                rightValue = telemetry?.let { "${it.pvCurrentA.format(2)} A" } ?: "-- A",
                color = Cyan,
                progress = telemetry?.pvVoltageV ?: 50.0
            )
        }
    }
