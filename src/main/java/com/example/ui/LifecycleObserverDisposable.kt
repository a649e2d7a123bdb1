/*
 * Adapts a lifecycle observer into a DisposableEffect result, so leaving composition detaches that
 * observer.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        // Only removes the observer; adding it to the lifecycle is left to the caller.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
