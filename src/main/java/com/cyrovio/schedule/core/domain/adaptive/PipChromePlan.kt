package com.cyrovio.schedule.core.domain.adaptive

/**
 * PiP 内部视觉层级计划：标题、播放控制、关闭/全屏按钮的可见性以及圆角和遮罩。
 */
data class PipChromePlan(
    val showTitle: Boolean,
    val showTransportControls: Boolean,
    val showCloseButton: Boolean,
    val showFullscreenButton: Boolean,
    val cornerRadiusDp: Float,
    val scrimAlpha: Float,
    val reason: String,
)
