/*
 * Holds one row's display strings and its color as an Int.
 */
package com.cyrovio.schedule.compose.widget

data class AwContentRow(
    val title: String,
    val detail: String,
    val startText: String,
    val endText: String,
    val countdown: String,
    val color: Int
)
