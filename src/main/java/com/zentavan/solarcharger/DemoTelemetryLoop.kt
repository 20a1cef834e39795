package com.zentavan.solarcharger

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Emits a demo reading every three seconds until the demo ends or the job is cancelled.
internal suspend fun SolarViewModel.runDemoTelemetry() {
    var tick = 0
    // The tick restarts at 0 on every new demo.
    while (_demoScenario.value != null && currentCoroutineContext().isActive) {
        // Breaks if the demo was cleared during the delay.
        _telemetry.value = createDemoTelemetry(_demoScenario.value ?: break, tick)
        delay(3_000)
        tick++
    }
}
