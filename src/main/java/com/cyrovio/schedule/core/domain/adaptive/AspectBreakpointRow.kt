/*
 * Pairs an aspect-ratio band with its label, range text and description.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class AspectBreakpointRow(
    val band: AspectRatioBand,
    val label: String,
    val rangeLabel: String,
    val description: String
)
