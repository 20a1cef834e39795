/*
 * Draws the statistics list's top bar as a lazy-list item and forwards the Bluetooth tap handler
 * unchanged.
 */
package com.zentavan.solarcharger

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StatisticsScreenItemHeader (
        private val demoScenario: DemoScenario?,
        private val connected: Boolean,
        private val onBluetooth: () -> Unit
    ) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope) {
            ReferenceTopBar(
                title = "统计信息",
                status = when {
                    demoScenario != null -> "演示"
                    connected -> "BLE"
                    else -> "未连接"
                },
                onBluetooth = onBluetooth
            )
        }
    }
