package com.zentavan.solarcharger

/**
 * Click handler that records privacy acceptance through the view model.
 */
class SolarCarChargerApp5 (private val viewModel: SolarViewModel) : () -> Unit {
            override fun invoke() {
                viewModel.acceptPrivacy()
            }
        }
