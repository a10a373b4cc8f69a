package com.cyrovio.schedule.core.domain.adaptive

/**
 * AdaptiveLayoutGuardian · 旋转建议
 *
 * 它只是一个“建议”，用户可忽略或关闭。
 *
 * `target`：建议的目标方向。
 * `priority`：整数；值越高越要摆在最前。
 */
data class RotationSuggestion(
    /** 唯一 id（用于冷却记录）。 */
    val id: String,
    /** 主标题。 */
    val title: String,
    /** 一行补充说明。 */
    val body: String,
    /** 按钮文案。 */
    val actionLabel: String,
    /** 建议把手机转到哪个方向。 */
    val target: ScreenOrientation,
    /** 优先级（越大越显眼）。 */
    val priority: Int,
    /** 是否允许用户关闭。 */
    val dismissible: Boolean = true,
)
