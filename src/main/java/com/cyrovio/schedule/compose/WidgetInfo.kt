package com.cyrovio.schedule.compose

/**
 * File-private; usable only inside this file.
 */
private data class WidgetInfo(
    val title: String,
    val usage: String,
    val rows: Int
)
