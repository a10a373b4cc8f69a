/*
 * Turns system window insets into Dp values for the current screen. Each public getter picks an
 * inset set (status bars, safe drawing area or keyboard) and hands it to a private helper, which
 * reads the pixel size with the current LocalDensity and converts it to Dp. The getters read
 * composition locals, so they can only be called during composition.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DsInset {
    /** Fixed inset that lines content up with row text after a leading gap. */
    val Medium: Dp = 12.dp

    @Composable
    fun statusTop(): Dp = insetsTop(WindowInsets.statusBars)

    @Composable
    fun safeTop(): Dp = insetsTop(WindowInsets.safeDrawing)

    /**
     * safeDrawing joins system bars, display cutout and keyboard insets, so this value grows while
     * the keyboard is open.
     */
    @Composable
    fun safeBottom(): Dp = insetsBottom(WindowInsets.safeDrawing)

    @Composable
    fun safeLeft(): Dp = insetsLeft(WindowInsets.safeDrawing)

    @Composable
    fun safeRight(): Dp = insetsRight(WindowInsets.safeDrawing)

    @Composable
    fun imeBottom(): Dp = insetsBottom(WindowInsets.ime)

    /**
     * isImeVisible is still an experimental layout API, hence the opt-in.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun imeVisible(): Boolean = WindowInsets.isImeVisible

    /**
     * Adds the safe bottom inset, the clearance and the gap, with lift replacing spacing whenever
     * it is given. With a 24dp inset, barClearance 56dp and spacing 16dp the result is 96dp, or
     * 88dp if lift is 8dp.
     */
    @Composable
    fun bottomFloatingPadding(spacing: Dp = 16.dp, barClearance: Dp = 0.dp, lift: Dp? = null): Dp =
        // lift is the other name screens give the spacing.
        safeBottom() + barClearance + (lift ?: spacing)

    @Composable
    private fun insetsTop(insets: WindowInsets): Dp {
        val density = LocalDensity.current
        return with(density) { insets.getTop(density).toDp() }
    }

    @Composable
    private fun insetsBottom(insets: WindowInsets): Dp {
        val density = LocalDensity.current
        return with(density) { insets.getBottom(density).toDp() }
    }

    /**
     * Left and right need the layout direction so that insets defined by start and end resolve to
     * the physical side.
     */
    @Composable
    private fun insetsLeft(insets: WindowInsets): Dp {
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        return with(density) { insets.getLeft(density, layoutDirection).toDp() }
    }

    @Composable
    private fun insetsRight(insets: WindowInsets): Dp {
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        return with(density) { insets.getRight(density, layoutDirection).toDp() }
    }
}
