/*
 * Turns a MultiWindowState into a FocusPlan that controls animations, heavy work, background
 * dimming and observer pausing. Picture-in-picture is checked first and overrides focus: it keeps
 * animations on but disallows heavy work. Otherwise the focus state alone picks one of three fixed
 * plans, and no state is kept between calls.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 根据聚焦决定刷新/动画/副效果。 */
object WindowFocusPolicy {

    fun plan(state: MultiWindowState): FocusPlan {
        if (state.isPip) {
            return FocusPlan(
                animationsEnabled = true,
                allowHeavyWork = false,
                backgroundAlphaOverride = 0f,
                refreshIntervalMs = state.refreshIntervalMillis,
                pauseObservers = false,
                note = "画中画保持播放",
            )
        }
        // Each branch passes state.refreshIntervalMillis through unchanged. Unfocused is the only
        // branch that sets a non-zero background alpha (0.04) and pauses observers.
        return when (state.focus) {
            WindowFocusState.Focused -> FocusPlan(
                animationsEnabled = true,
                allowHeavyWork = true,
                backgroundAlphaOverride = 0f,
                refreshIntervalMs = state.refreshIntervalMillis,
                pauseObservers = false,
                note = "前台窗口",
            )
            WindowFocusState.Unfocused -> FocusPlan(
                animationsEnabled = false,
                allowHeavyWork = false,
                backgroundAlphaOverride = 0.04f,
                refreshIntervalMs = state.refreshIntervalMillis,
                pauseObservers = true,
                note = "失焦：停动画、降频",
            )
            WindowFocusState.Hidden -> FocusPlan(
                animationsEnabled = false,
                allowHeavyWork = false,
                backgroundAlphaOverride = 0f,
                refreshIntervalMs = state.refreshIntervalMillis,
                pauseObservers = false,
                note = "不可见：最低频率",
            )
        }
    }
}
