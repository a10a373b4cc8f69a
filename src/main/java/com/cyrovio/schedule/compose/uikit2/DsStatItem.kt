/*
 * Immutable statistic entry: label, value text and optional hint.
 */
package com.cyrovio.schedule.compose.uikit2

data class DsStatItem(
    val label: String,
    val value: String,
    val hint: String? = null,
)
