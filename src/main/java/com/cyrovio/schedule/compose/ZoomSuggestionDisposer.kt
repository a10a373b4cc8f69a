/*
 * Detaches the engine's zoom-suggestion callback by setting it to null when the Compose effect is
 * disposed.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.DisposableEffectResult

/** 解绑 [engine].onZoomSuggestion 回调。
 */
private class ZoomSuggestionDisposer(
    private val engine: XxtBarcodeEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.onZoomSuggestion = null
    }
}
