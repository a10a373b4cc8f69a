/*
 * Drives the show and hide animation of an overlay shell and blocks input while it is shown.
 * rememberDsShellController keeps the shell mounted through its exit animation and calls a
 * callback once it is gone. dsShellLayer draws the three animated values as alpha, scale and
 * vertical offset. dsConsumeAllPointerEvents and dsGated stop touches and actions from reaching
 * other code.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 兼容层：统一 shell 动画状态拼装。 */
@Composable
internal fun rememberDsShellController(
    visible: Boolean,
    motion: DsShellMotionSpec,
    onDismissFinished: () -> Unit
): DsShellController {
    // Lets the effect, which restarts only on visible or motion, call the newest callback.
    val currentOnDismissFinished = rememberUpdatedState(onDismissFinished)
    // Starts equal to visible and stays true during the exit animation, so content stays composed
    // until the exit ends.
    val keepMounted = remember { mutableStateOf(visible) }
    val closing = remember { mutableStateOf(false) }
    val alphaAnim = remember { Animatable(if (visible) 1f else motion.enterAlphaFrom) }
    val scaleAnim = remember { Animatable(if (visible) 1f else motion.enterScaleFrom) }
    val slideAnim = remember { Animatable(if (visible) 0f else motion.enterSlideDp) }

    LaunchedEffect(visible, motion) {
        if (visible) {
            closing.value = false
            // Snap only when fully hidden; reopening mid-exit animates from the current values
            // instead of jumping.
            if (!keepMounted.value) {
                alphaAnim.snapTo(motion.enterAlphaFrom)
                scaleAnim.snapTo(motion.enterScaleFrom)
                slideAnim.snapTo(motion.enterSlideDp)
            }
            keepMounted.value = true
            // coroutineScope returns only after all three animations finish.
            coroutineScope {
                launch { alphaAnim.animateTo(1f, tween(motion.enterDurationMillis)) }
                launch { scaleAnim.animateTo(1f, motion.enterScaleSpec) }
                launch { slideAnim.animateTo(0f, tween(motion.enterDurationMillis)) }
            }
        } else if (keepMounted.value) {
            closing.value = true
            coroutineScope {
                launch { alphaAnim.animateTo(motion.exitAlphaTo, tween(motion.exitDurationMillis)) }
                launch { scaleAnim.animateTo(motion.exitScaleTo, tween(motion.exitDurationMillis)) }
                launch { slideAnim.animateTo(motion.exitSlideDp, tween(motion.exitDurationMillis)) }
            }
            // Reached only when the exit completes; if visible turns true first, the effect is
            // cancelled and the callback is skipped.
            keepMounted.value = false
            closing.value = false
            currentOnDismissFinished.value()
        }
    }

    return DsShellController(
        mounted = keepMounted.value,
        closing = closing.value,
        alphaAnim = alphaAnim,
        scaleAnim = scaleAnim,
        slideAnim = slideAnim
    )
}

/**
 * The returned lambda checks the onBlocked value captured when it was created, not a later one.
 */
internal fun dsGated(onBlocked: Boolean, action: () -> Unit): () -> Unit = {
    if (!onBlocked) action()
}

internal val EMPTY_ON_CLICK: () -> Unit = {}

internal fun Modifier.dsConsumeAllPointerEvents(consume: Boolean): Modifier =
    if (!consume) this else pointerInput(Unit) {
        awaitEachGesture {
            // 在 Initial 阶段消费全部事件，直到所有指针抬起。
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial).consume()
            // Loops until an event has no pressed pointer, meaning every finger has lifted.
            do {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
    }

internal fun Modifier.dsShellLayer(shell: DsShellController): Modifier =
    graphicsLayer {
        alpha = shell.alphaAnim.value
        scaleX = shell.scaleAnim.value
        scaleY = shell.scaleAnim.value
        // Slide values are in dp and are converted to pixels inside the layer block.
        translationY = shell.slideAnim.value.dp.toPx()
    }
