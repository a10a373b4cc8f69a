/*
 * An immutable label and value pair, with a caption that defaults to null.
 */
package com.cyrovio.schedule.compose.life2

data class CampusMetric(
    val label: String,
    val value: String,
    val caption: String? = null,
)
