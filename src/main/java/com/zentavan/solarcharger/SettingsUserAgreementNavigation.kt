/*
 * Click handler that asks the navigation callback to open the user agreement page.
 */
package com.zentavan.solarcharger

internal class SettingsUserAgreementNavigation(
    private val onNavigate: (DetailPage) -> Unit
) : () -> Unit {
    override fun invoke() {
            onNavigate(DetailPage.USER_AGREEMENT)
    }
}
