/*
 * Click handler that asks the navigation callback to open the privacy policy.
 */
package com.zentavan.solarcharger

internal class SettingsPrivacyNavigation(
    private val onNavigate: (DetailPage) -> Unit
) : () -> Unit {
    override fun invoke() {
            onNavigate(DetailPage.PRIVACY_POLICY)
    }
}
