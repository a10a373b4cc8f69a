package com.cyrovio.schedule.core.domain.a11y

/**
 * 一组从视觉上属于同一块的可聚焦项。
 * 用户按 Tab 时，焦点在组 / 组内项之间流转。
 */
data class FocusGroup(
    val id: String,
    val role: FocusRole,
    val order: Int,
    val items: List<FocusItem> = emptyList(),
    /** 是否形成焦点陷阱（modal / bottom sheet 等）*/
    val trapped: Boolean = false,
    val label: String = "",
) {
    /**
     * Counts items only; a group with zero items is still stored and is flagged by
     * FocusOrderAuditor.
     */
    val size: Int get() = items.size
    val isEmpty: Boolean get() = items.isEmpty()
}
