/*
 * Wraps SolarCarChargerApp, bound to one view model, in a form usable wherever a @Composable () ->
 * Unit is expected.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.Composable

private class SolarCarChargerAppContent(
    private val viewModel: SolarViewModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SolarCarChargerApp(viewModel)
    }
}
