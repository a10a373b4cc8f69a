package com.cyrovio.schedule.core.domain.a11y

/** 单个可聚焦项。 */
data class FocusItem(
    val id: String,
    val label: String = "",
)
