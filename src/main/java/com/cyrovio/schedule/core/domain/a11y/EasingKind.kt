/*
 * Enumerates seven easing curve categories, from Linear through Anticipate.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 缓动曲线类别。
 */
enum class EasingKind {
    Linear,
    Standard,
    Emphasized,
    Decelerate,
    Accelerate,
    Bouncy,
    Anticipate,
}
