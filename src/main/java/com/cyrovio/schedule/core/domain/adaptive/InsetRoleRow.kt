package com.cyrovio.schedule.core.domain.adaptive

/**
 * 层级消耗表中的一行：层级、该层的 inset 以及说明 [note]。
 */
data class InsetRoleRow(
    val role: InsetRole,
    val insets: EdgeInsets,
    val note: String,
)
