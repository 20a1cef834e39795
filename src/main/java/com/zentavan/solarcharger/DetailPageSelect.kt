/*
 * Switches the detail page by writing the given page into the shared Compose state that holds it.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.MutableState

private class DetailPageSelect(
    private val detailPageState: MutableState<DetailPage>
) : (DetailPage) -> Unit {
    override fun invoke(page: DetailPage) {
            detailPageState.value = page
    }
}
