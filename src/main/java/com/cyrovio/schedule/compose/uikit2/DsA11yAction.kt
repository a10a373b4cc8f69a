package com.cyrovio.schedule.compose.uikit2

/** 可无障碍化触发的动作 */
data class DsA11yAction(
    val label: String,
    val action: () -> Boolean,
)
