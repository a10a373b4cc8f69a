/*
 * Passed back from a DisposableEffect so that leaving composition releases the shared blur
 * backdrop; with a null backdrop, dispose does nothing.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.DisposableEffectResult
import com.kyant.backdrop.backdrops.SharedBlurBackdrop

/** onDispose 时释放共享的 backdrop（可为 null）。 */
class BackdropDisposeResult(private val sharedBackdrop: SharedBlurBackdrop?) : DisposableEffectResult {
    override fun dispose() { sharedBackdrop?.release() }
}
