/*
 * Decides whether and how content may enter picture-in-picture from the window state, content kind
 * and user settings. spec runs canEnter, clamps the aspect ratio with clampAspect, and builds the
 * action list and a reason text. chrome then derives button visibility from that spec.
 * shouldAutoEnter is a separate check made when the user leaves while playing.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/** PiP 策略纯函数；稳定化宽高比和按钮数量。 */
object PipPolicy {
    const val MinAspectRatio: Float = 0.4184f
    const val MaxAspectRatio: Float = 2.39f
    const val MaxActions: Int = 5

    fun canEnter(
        state: MultiWindowState,
        content: PipContent,
        userEnabled: Boolean,
    ): Boolean = state.supportsPip && userEnabled && content != PipContent.None && !state.isPip

    fun spec(
        state: MultiWindowState,
        content: PipContent,
        userEnabled: Boolean = true,
        autoEnter: Boolean = false,
    ): PipSpec {
        val allowed = canEnter(state, content, userEnabled)
        val ratio = clampAspect(content.preferredAspect)
        // Transport content yields PlayPause, Next, Mute, Close and Open, which is exactly five;
        // other content yields three, so take does not trim either list.
        val actions = buildList {
            if (content.supportsTransport) {
                add(PipAction.PlayPause)
                add(PipAction.Next)
            }
            add(PipAction.Mute)
            add(PipAction.Close)
            add(PipAction.Open)
        }.take(MaxActions).let { if (allowed) it else emptyList() }
        // Checks run in order, so a window already in PiP reports that even if other conditions
        // also fail; the reason is filled even when allowed is false.
        val reason = when {
            state.isPip -> "已在画中画中"
            !state.supportsPip -> "设备不支持画中画"
            !userEnabled -> "用户关闭了画中画"
            content == PipContent.None -> "当前页面没有可画中画的内容"
            else -> "可用"
        }
        // autoEnter can only be true when entry is allowed; seamlessResize follows the half-opened
        // fold posture.
        return PipSpec(
            allowed = allowed,
            aspectRatio = ratio,
            actions = actions,
            autoEnter = allowed && autoEnter,
            seamlessResize = state.fold.isHalfOpened,
            hidePlaybackControls = !content.supportsTransport,
            reason = reason,
        )
    }

    /**
     * Unlike spec, this ignores device support and the current PiP state, and only transport
     * content qualifies, so Countdown never auto-enters.
     */
    fun shouldAutoEnter(
        onUserLeave: Boolean,
        isPlaying: Boolean,
        content: PipContent,
        userEnabled: Boolean,
        autoEnterEnabled: Boolean,
    ): Boolean =
        onUserLeave && isPlaying && userEnabled && autoEnterEnabled && content.supportsTransport

    /** 把宽高比限制在允许范围内并保留两位小数；非法值按 1 处理。 */
    fun clampAspect(value: Float): Float {
        val safe = if (value.isFinite() && value > 0f) value else 1f
        // Example: 16/9 ≈ 1.7778 stays in range, becomes 177.78, rounds to 178 and gives 1.78; 3.0
        // clamps to 2.39.
        return (safe.coerceIn(MinAspectRatio, MaxAspectRatio) * 100f)
            .roundToInt()
            .div(100f)
    }

    /**
     * With the 0.8 threshold, square Countdown (1.0) shows a title but a clamped 0.42 does not; a
     * disallowed spec turns every button flag off.
     */
    fun chrome(spec: PipSpec): PipChromePlan = PipChromePlan(
        showTitle = spec.aspectRatio > 0.8f,
        showTransportControls = !spec.hidePlaybackControls && spec.actions.any { it.transport },
        showCloseButton = spec.actions.contains(PipAction.Close),
        showFullscreenButton = spec.actions.contains(PipAction.Open),
        cornerRadiusDp = 18f,
        scrimAlpha = 0.18f,
        reason = spec.reason,
    )
}
