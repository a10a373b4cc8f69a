package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Width of the revealed action area for the current swipe offset. It grows from
 * [minActionWidthPx] toward the row width as the swipe goes from [revealThresholdPx]
 * to [maxOffsetPx], and is capped by the swiped distance minus [actionGapPx].
 */
private fun actionWidthPxNow(
    animatable: Animatable<Float, AnimationVector1D>,
    revealThresholdPx: Float,
    maxOffsetPx: Float,
    minActionWidthPx: Float,
    edgeInsetPx: Float,
    actionGapPx: Float,
    rowWidthPx: MutableState<Float>
): Int {
    // Divisor is clamped to at least 1 so a threshold at or past maxOffsetPx cannot divide by
    // zero. With threshold 40, max 200, offset -120, progress is 0.5.
    val progress = ((-animatable.value).coerceAtLeast(0f) - revealThresholdPx) / (maxOffsetPx - revealThresholdPx).coerceAtLeast(1f)
    // The second bound never goes below minActionWidthPx, so neither does the result.
    return minOf(
        minActionWidthPx + (rowWidthPx.value - edgeInsetPx - minActionWidthPx).coerceAtLeast(0f) * progress.coerceIn(0f, 1f),
        ((-animatable.value).coerceAtLeast(0f) - actionGapPx).coerceAtLeast(minActionWidthPx)
    ).roundToInt().coerceAtLeast(0)
}

/**
 * Offset -20 with threshold 40 gives alpha 0.5.
 */
private fun revealAlpha(animatable: Animatable<Float, AnimationVector1D>, revealThresholdPx: Float): Float {
    return ((-animatable.value).coerceAtLeast(0f) / revealThresholdPx).coerceIn(0f, 1f)
}

/** Request delete: haptic → set swipe/request false → collapse → call onDelete. */
private fun requestDelete(
    onHaptic: (DsHapticType) -> Unit,
    scope: CoroutineScope,
    offsetPx: Animatable<Float, AnimationVector1D>,
    settleSpring: SpringSpec<Float>,
    swipeActive: MutableState<Boolean>,
    deleteRequestPending: MutableState<Boolean>,
    onDelete: () -> Unit
) {
    onHaptic(DsHapticType.LongPress)
    swipeActive.value = false
    deleteRequestPending.value = false
    // The collapse is launched, not awaited, so onDelete runs while the row is still springing
    // back.
    scope.launch { offsetPx.animateTo(0f, settleSpring) }
    onDelete()
}
