package com.cyrovio.schedule.compose.uikit

/** One choice of a DS picker, dropdown or select: [label] is shown, [value] is reported. */
data class DsPickerOption(
    val label: String,
    val value: String,
)
