/*
 * Releases the shared blur backdrop, if one is present, when the owning Compose effect is
 * disposed.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.DisposableEffectResult

import com.kyant.backdrop.backdrops.SharedBlurBackdrop

private class SharedBlurBackdropDisposable(
    private val sharedBackdrop: SharedBlurBackdrop?,
) : DisposableEffectResult {
    override fun dispose() {
        sharedBackdrop?.release()
    }
}
