package com.zentavan.solarcharger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.zentavan.solarcharger.protocol.Telemetry

private class BatteryTrendItem(
    private val telemetry: Telemetry?
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // With no telemetry both readings show dashes, but progress still receives a fixed 51.2, so
        // the card always gets a number.
        TrendCard(
            title = "电池",
            leftLabel = "电池电压",
            leftValue = telemetry?.let { "${it.batteryVoltageV.format(2)} V" } ?: "-- V",
            rightLabel = "电池电流",
            rightValue = telemetry?.let { "${it.batteryCurrentA.format(2)} A" } ?: "-- A",
            color = Color(0xFF33A16C),
            progress = telemetry?.batteryVoltageV ?: 51.2
        )
    }
}
