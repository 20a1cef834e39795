package com.zentavan.solarcharger

/**
 * Click handler that records privacy acceptance through the view model.
 */
class PrivacyAcceptAction (private val viewModel: SolarViewModel) : () -> Unit {
            override fun invoke() {
                viewModel.acceptPrivacy()
            }
        }
