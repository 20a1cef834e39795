/*
 * Selects a main tab by writing the passed tab into the shared tab state.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.MutableState

internal class TabSelectFirst(
    private val tabState: MutableState<MainTab>
) : (MainTab) -> Unit {
    override fun invoke(it: MainTab) {
            tabState.value = it
    }
}
