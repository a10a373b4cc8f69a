/*
 * Result of orientation resolution: the requested orientation, sensor and lock state, reason, and
 * an optional rotation suggestion, plus helpers that render it as text.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class OrientationDecision(
    val requested: ScreenOrientation,
    val allowSensor: Boolean,
    val lockActive: Boolean,
    val reason: OrientationReason,
    val canRotate: Boolean,
    val tabletopMode: Boolean,
    val suggestion: RotationSuggestion? = null,
    val explanation: String,
) {
    /** 是否已锁定，或明确请求 Portrait / Landscape。 */
    val isForced: Boolean
        get() = lockActive ||
            requested == ScreenOrientation.Portrait ||
            requested == ScreenOrientation.Landscape

    /**
     * Starts with the requested label, adds each flag only when it is set, and always ends with
     * the reason label. Parts are joined by " · ".
     */
    fun describe(): String = buildString {
        append(requested.label)
        if (allowSensor) append(" · 允许传感器")
        if (lockActive) append(" · 已锁定")
        if (tabletopMode) append(" · 桌面态")
        append(" · ").append(reason.label)
    }

    /** 当前应呈现的"锁定方向"行动文案。 */
    fun lockActionLabel(): String = when {
        lockActive -> "解除锁定"
        requested.usesSensor -> "锁定当前方向"
        else -> "锁定方向"
    }
}
