/*
 * Acts as the cleanup result of a DisposableEffect: when disposed, it unregisters the given
 * observer from the owner's lifecycle, so the observer stops getting events.
 */
package com.zentavan.solarcharger

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
