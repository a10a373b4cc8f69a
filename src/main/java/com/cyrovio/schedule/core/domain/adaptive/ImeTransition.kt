package com.cyrovio.schedule.core.domain.adaptive

/**
 * IME 的逐帧状态。
 *
 * @param visible IME 最终是否开启。
 * @param fraction 逐帧进度。
 * @param heightDp 当前逐帧 IME 高度（dp）。
 * @param previousHeightDp 动画开始前的 IME 高度（dp）——开启时为 0，关闭时为 fullHeight。
 *
 * **动画语义**：
 * - 开启时，deltaDp = heightDp - previousHeightDp ≥ 0（从 0 涨到 fullHeight）。
 * - 关闭时，deltaDp = heightDp - previousHeightDp ≤ 0（从 fullHeight 跌到 0）。
 */
data class ImeTransition(
    val visible: Boolean,
    val fraction: Float,
    val heightDp: Float,
    val previousHeightDp: Float,
) {
    /** 从动画开始处到当前逐帧的高度变化。 */
    val deltaDp: Float get() = heightDp - previousHeightDp

    /** 是否处于可见的逐帧中间态：仅当 [visible] 且 fraction ∈ (0,1)。 */
    val isAnimating: Boolean get() = visible && fraction > 0f && fraction < 1f

    /**
     * 按给定进度生成新的逐帧状态。
     *
     * - 开启时：`previousHeightDp + deltaDp * progress`。
     * - 关闭时：`previousHeightDp * (1 - progress)`。
     *
     * @param progress 当前逐帧进度（0..1）。非有限值时沿用当前 [fraction]。
     */
    fun at(progress: Float): ImeTransition {
        // Non-finite progress (NaN, infinity) keeps the current fraction. Finite values are
        // clamped, so 1.5 becomes 1.
        val clamped = progress.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: fraction
        return copy(
            fraction = clamped,
            heightDp = when (visible) {
                // The delta comes from this instance's heightDp. With previous 0 and height 300,
                // at(0.5) gives 150; calling at() again on that result scales from 150.
                true -> previousHeightDp + deltaDp * clamped
                // The current heightDp is ignored here. With previous 300, at(0.25) gives 225.
                false -> previousHeightDp * (1f - clamped)
            },
        )
    }

    /**
     * opening and closing clamp progress, so heights stay between 0 and fullHeightDp. Closing
     * states have visible false, so isAnimating is always false for them.
     */
    companion object {
        /** idle 状态——键盘未开启。 */
        val Idle: ImeTransition = ImeTransition(
            visible = false,
            fraction = 0f,
            heightDp = 0f,
            previousHeightDp = 0f,
        )

        /** 正在开启的状态——fraction 即为 progress。 */
        fun opening(fullHeightDp: Float, progress: Float): ImeTransition = ImeTransition(
            visible = true,
            fraction = progress.coerceIn(0f, 1f),
            heightDp = fullHeightDp * progress.coerceIn(0f, 1f),
            previousHeightDp = 0f,
        )

        /** 正在关闭的状态——progress 为关闭进度，fraction = 1 - progress。 */
        fun closing(fullHeightDp: Float, progress: Float): ImeTransition = ImeTransition(
            visible = false,
            fraction = 1f - progress.coerceIn(0f, 1f),
            heightDp = fullHeightDp * (1f - progress.coerceIn(0f, 1f)),
            previousHeightDp = fullHeightDp,
        )
    }
}
