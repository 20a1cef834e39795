/*
 * No-argument callback that closes the consent detail by resetting the held DetailPage state to
 * null.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.MutableState

class ConsentDetailCloseAction (private val consentDetail: MutableState<DetailPage?>) : () -> Unit {
            override fun invoke() {
                consentDetail.value = null
            }
        }
