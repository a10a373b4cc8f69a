package com.cyrovio.schedule.core.domain.adaptive

/**
 * Focus-mode plan.
 */
data class FocusPlan(
    val animationsEnabled: Boolean,
    val videoAutoPause: Boolean,
    val dimOverlayAlpha: Float,
    val refreshIntervalMillis: Long,
    val showFocusBadge: Boolean,
    val reason: String,
)
