/*
 * Immutable value pairing a label and optional effective-from text with time slots.
 */
package com.cyrovio.schedule.core.domain

import com.cyrovio.schedule.core.model.TimeSlot

data class SchemeTimeline(
    val label: String,
    val effectiveFrom: String?,
    val slots: List<TimeSlot>
)
