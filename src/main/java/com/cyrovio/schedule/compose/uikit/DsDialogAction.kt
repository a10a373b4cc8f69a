package com.cyrovio.schedule.compose.uikit

/** 一个底栏按钮描述。 */
data class DsDialogAction(
    val label: String,
    val role: DsDialogActionRole = DsDialogActionRole.Neutral,
    val enabled: Boolean = true,
    val onClick: () -> Unit = {},
)
