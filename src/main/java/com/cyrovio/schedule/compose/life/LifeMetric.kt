/*
 * Carries one labeled value as text, with an optional caption.
 */
package com.cyrovio.schedule.compose.life

data class LifeMetric(
    val label: String,
    val value: String,
    val caption: String? = null
)
