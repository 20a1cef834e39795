/*
 * No-argument callback that closes the detail page by setting the shared state back to null.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.MutableState

class DetailPageCloseAction (private val detailPage: MutableState<DetailPage?>) : () -> Unit {
                override fun invoke() {
                    detailPage.value = null
                }
            }
