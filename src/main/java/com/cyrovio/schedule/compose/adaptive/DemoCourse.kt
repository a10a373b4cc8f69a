/*
 * Immutable demo course record with display strings, credit count and a colour slot index.
 */
package com.cyrovio.schedule.compose.adaptive

internal data class DemoCourse(
    val id: String,
    val title: String,
    val teacher: String,
    val room: String,
    val day: String,
    val periods: String,
    val credits: Float,
    val colorIndex: Int,
    val note: String,
)
