/*
 * Callback that opens a page by storing it in the shared detail-page state, replacing any page
 * already there.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.MutableState

class DetailPageOpenAction (private val detailPage: MutableState<DetailPage?>) : (DetailPage) -> Unit {
        override fun invoke(it: DetailPage) {
            detailPage.value = it
        }
    }
