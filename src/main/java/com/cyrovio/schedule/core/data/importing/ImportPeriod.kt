/*
 * Converts a numbered imported period with start and end times into a labelled TimeSlot.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.model.TimeSlot

data class ImportPeriod(
    val number: Int,
    val startTime: String,
    val endTime: String,
) {
    fun toTimeSlot(): TimeSlot = TimeSlot(number, startTime, endTime, "第${number}节")
}
