/*
 * Click handler that asks the navigation callback to open the About page.
 */
package com.zentavan.solarcharger

internal class SettingsAboutNavigation(
    private val onNavigate: (DetailPage) -> Unit
) : () -> Unit {
    override fun invoke() {
            onNavigate(DetailPage.ABOUT)
    }
}
