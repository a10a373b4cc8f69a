/*
 * Serves as the DisposableEffect result that detaches the given lifecycle observer from its owner
 * when the effect leaves composition.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时从生命周期中移除观察者。
 */
class LiveActivityObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
