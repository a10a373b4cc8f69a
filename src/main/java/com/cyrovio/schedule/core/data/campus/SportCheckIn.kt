package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/** 体育锻炼打卡。 */
data class SportCheckIn(
    val id: String,
    val venueId: String,
    val date: LocalDate,
    val minutes: Int,
    val kind: String = "",
    val recordedAt: LocalDateTime = LocalDateTime.now(),
)
