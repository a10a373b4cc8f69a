package com.cyrovio.schedule.core.domain.a11y

/**
 * 单个 Motion token 描述。
 *
 * - translateDp / scaleFrom / alphaFrom 描述入场/出场的初始状态。
 * - 完整 token 通常配合 (duration, easing) 在 animation spec 里使用。
 */
data class MotionToken(
    val name: String,
    val duration: MotionDuration,
    val easing: EasingKind,
    val translateDp: Float = 0f,
    val scaleFrom: Float = 1f,
    val alphaFrom: Float = 0f,
) {
    /** 根据无障碍 duration scale 后的时长（毫秒） */
    fun durationMillis(scale: Float): Int = duration.scaled(scale)
    /** 当 reducedMotion 时，关闭位移/缩放只保留淡入淡出 */
    fun degraded(): MotionToken = copy(translateDp = 0f, scaleFrom = 1f)
    /** 完全瞬时 */
    fun instant(): MotionToken = copy(duration = MotionDuration.Instant, translateDp = 0f, scaleFrom = 1f)
}
