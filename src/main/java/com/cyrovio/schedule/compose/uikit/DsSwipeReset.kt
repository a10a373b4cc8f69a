/*
 * Springs the swipe offset back to 0 and suspends until that animation ends.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun Animatable<Float, AnimationVector1D>.resetSwipeOffset(
    settleSpring: SpringSpec<Float>,
) {
    animateTo(0f, settleSpring)
}
