/*
 * Boolean callback that passes the switch value to the view model's dark-theme setter.
 */
package com.zentavan.solarcharger

class DarkThemeSwitchAction (private val viewModel: SolarViewModel) : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            viewModel.setDarkTheme(value)
        }
    }
