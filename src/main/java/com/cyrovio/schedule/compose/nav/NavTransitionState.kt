/*
 * Holds a navigation progress in Compose state and slides the main layer left by it. animateTo and
 * snapTo both bump a shared counter, so only the most recent call writes the value.
 * MainLayerTransition reads that value while placing its content.
 */
package com.cyrovio.schedule.compose.nav

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Fraction of the main layer's width it moves at progress 1.
 */
const val NAV_PARALLAX = 0.24f

class NavTransitionState(initialValue: Float = 0f) {
  private val raw = mutableFloatStateOf(initialValue)
  val value: Float get() = raw.floatValue
  /**
   * Bumped by every animateTo and snapTo; an animation compares its own ticket against it.
   */
  private var mutation = 0

  /** Monotonic counter: a newer animateTo or snapTo stops this animation from writing the value. */
  suspend fun animateTo(target: Float, spec: AnimationSpec<Float>): Boolean {
    val mine = ++mutation
    animate(raw.floatValue, target, initialVelocity = 0f, animationSpec = spec) { v, _ ->
      if (mine == mutation) raw.floatValue = v
    }
    // True only when no newer animateTo or snapTo began before this animation ended.
    return mine == mutation
  }

  /** Synchronous jump: cancels any running animation and sets the clamped target. */
  fun snapTo(target: Float) {
    mutation++
    raw.floatValue = target.coerceIn(0f, 1f)
  }
}

@Composable
fun rememberNavTransitionState(initialValue: Float = 0f): NavTransitionState =
  remember { NavTransitionState(initialValue) }

@Composable
fun MainLayerTransition(
  state: NavTransitionState,
  modifier: Modifier = Modifier,
  masked: Boolean = false,
  content: @Composable () -> Unit,
) {
  // Shifts the main layer left in proportion to the transition progress.
  val measurePolicy = remember(state) {
    // Because state.value is read during measure, a progress change re-runs this lambda without
    // recomposing content. Example: width 1000 and value 0.5 give shiftPx -120.
    val policy: MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, constraints ->
      val placeable = measurable.measure(constraints)
      val shiftPx = (-state.value * NAV_PARALLAX * placeable.width).roundToInt()
      layout(placeable.width, placeable.height) {
        placeable.place((shiftPx), 0)
      }
    }
    policy
  }
  // The layout step only offsets placement; the Box still reports the child's full measured size.
  Box(modifier = modifier.fillMaxSize().navTouchMask(masked).layout(measurePolicy)) {
    content()
  }
}
