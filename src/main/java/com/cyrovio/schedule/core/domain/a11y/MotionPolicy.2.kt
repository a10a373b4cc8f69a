package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.roundToInt

/** 同时运行的动画数量上限 */
const val DsMaxConcurrentAnimations = 4

/** 缓动强度评估 */
fun EasingKind.strength(): EasingStrength = when (this) {
    EasingKind.Accelerate -> EasingStrength.Medium
    EasingKind.Bouncy -> EasingStrength.Strong
    EasingKind.Anticipate -> EasingStrength.Strong
    EasingKind.Linear -> EasingStrength.None
    EasingKind.Standard,
    EasingKind.Decelerate -> EasingStrength.Medium
    EasingKind.Emphasized -> EasingStrength.Strong
}

/** 缩放后的动效时长（毫秒），限制在 0..5000 */
fun MotionDuration.millisScaled(scale: Float): Int {
    // Scale is clamped to 0..5 first: 300 ms at scale 1.5 gives 450, and scale 10 acts as 5.
    return maxOf(0, minOf(5_000, (millis * scale.coerceIn(0f, 5f)).roundToInt()))
}
