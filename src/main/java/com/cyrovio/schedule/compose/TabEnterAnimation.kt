/*
 * Suspends while the Animatable tweens from its current value to 1 over 350 ms. A later animateTo
 * call cancels this one, and starting from 1 shows no motion.
 */
package com.cyrovio.schedule.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Tab 进入动画：以 350ms、FastOutSlowIn 补间到 1。 */
private suspend fun animateTabEnter(tabEnter: Animatable<Float, AnimationVector1D>) {
    tabEnter.animateTo(1f, tween(350, easing = FastOutSlowInEasing))
}
