/*
 * Binds one scenario to a selection callback as a no-argument action.
 */
package com.zentavan.solarcharger

internal inline fun DemoScenarioSelectAction(
    scenario: DemoScenario,
    crossinline onSelect: (DemoScenario) -> Unit,
): () -> Unit = {
    onSelect(scenario)
}
