package com.cyrovio.schedule.core.domain.a11y

/**
 * [MotionPolicyDecision]——[MotionPolicy.resolve] 的返回契约。
 *
 * 下游页面只**读这几个字段执行**——不自行判断。
 */
data class MotionPolicyDecision(
    /** 是否处于降级模式。 */
    val reduceMotion: Boolean,
    /** 降级原因（顺序 systemSetting > userPreference > batterySaver > dataSaver > lowEnd > frameBudget > none）。 */
    val reason: ReduceMotionReason,
    /**
     * 动效时长缩放——乘以原 duration 得到实际播放 ms。
     * - 1f = 标准速度；0f = 瞬显；0.5f = 半时长。
     */
    val durationScale: Float,
    /**
     * **仅允许淡入淡出**——true 时位移归零。
     */
    val fadeOnly: Boolean,
    /**
     * **完全瞬显**——仅系统级减弱动态效果时为 true。
     */
    val instant: Boolean,
    /**
     * **最大并发动效数**——[MotionPolicy.ConcurrencyGate] 读取作配额；不降级时为 4。
     */
    val maxConcurrentAnimations: Int,
    /**
     * **禁用视差/交错**（不要子项延迟级联），直接同步出场。
     */
    val disableParallax: Boolean,
) {
    /** 是否降级但非瞬显。 */
    val isDegraded: Boolean get() = reduceMotion && !instant

    /** 位移是否被允许（非 fadeOnly 且非 instant）。 */
    val allowTranslate: Boolean get() = !fadeOnly && !instant
}
