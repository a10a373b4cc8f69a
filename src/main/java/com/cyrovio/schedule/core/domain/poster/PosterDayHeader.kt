/*
 * Immutable header for one day column: its labels, an optional date, weekend and today flags, and
 * three layout boxes.
 */
package com.cyrovio.schedule.core.domain.poster

import java.time.LocalDate

data class PosterDayHeader(
    val dayIndex: Int,
    val label: String,
    val englishLabel: String,
    val dateLabel: String,
    val date: LocalDate?,
    val isWeekend: Boolean,
    val isToday: Boolean,
    val bounds: PosterBox,
    val labelBounds: PosterBox,
    val dateBounds: PosterBox,
)
