/*
 * Forwards each Boolean it receives to the view model's dark-theme setter.
 */
package com.zentavan.solarcharger

private class DarkThemeSetter(
    private val viewModel: SolarViewModel
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
            viewModel.setDarkTheme(it)
    }
}
