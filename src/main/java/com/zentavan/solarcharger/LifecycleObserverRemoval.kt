/*
 * Disposal result for a DisposableEffect. When the effect leaves composition or restarts, it
 * unregisters the observer from the owner's lifecycle, so the observer stops receiving events.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverRemoval (
        private val lifecycleOwner: LifecycleOwner,
        private val observer: LifecycleEventObserver
    ) : DisposableEffectResult {
        override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
