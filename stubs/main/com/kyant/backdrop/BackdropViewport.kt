/*
 * Stands in for com.kyant.backdrop.BackdropViewport and isRenderEffectSupported() of the
 * io.github.kyant0:backdrop releases after 1.0.0, which Maven Central does not serve (only 1.0.0
 * is there). Written on the platform and Compose APIs.
 */
package com.kyant.backdrop

import android.os.Build
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * The window-space bounds (pixels) of the screen that owns a backdrop, so glass drawn inside it
 * can tell where the visible page starts and ends. Snapshot state: readers follow updates.
 */
@Stable
class BackdropViewport {
    var bounds: Rect by mutableStateOf(Rect.Zero)
        private set

    fun update(left: Float, top: Float, right: Float, bottom: Float) {
        val next = Rect(left, top, right, bottom)
        if (next != bounds) bounds = next
    }
}

/** RenderEffect (blur, shaders) on layers needs Android 12 (API 31). */
fun isRenderEffectSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
