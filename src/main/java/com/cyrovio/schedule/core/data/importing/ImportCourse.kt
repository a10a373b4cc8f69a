/*
 * Holds one imported course entry and converts it into three course shapes: the JwApi and
 * ShareCode import records and the stored Course model. Each conversion copies only the fields its
 * target has, so parity, custom start and end times, period times, placeholder, totalWeeks and
 * periodDuration are dropped by all three. toMap keeps a fuller set in a fixed order, still
 * leaving out totalWeeks and periodDuration.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.JwApi
import com.cyrovio.schedule.core.data.ShareCode
import com.cyrovio.schedule.core.model.Course

/**
 * Only name is required; the other fields default to an empty string, zero, an empty week list,
 * ALL parity, false or null.
 */
data class ImportCourse(
    val name: String,
    val teacher: String = "",
    val position: String = "",
    val day: Int = 0,
    val startSection: Int = 0,
    val endSection: Int = 0,
    val weeks: List<Int> = emptyList(),
    val parity: ImportWeekParity = ImportWeekParity.ALL,
    val note: String? = null,
    val customStartTime: String? = null,
    val customEndTime: String? = null,
    val periodTimes: String? = null,
    val originalPeriodTimes: String? = null,
    val placeholder: Boolean = false,
    val totalWeeks: String? = null,
    val periodDuration: String? = null
) {
    /**
     * Unlike the other two conversions, this one also drops the note.
     */
    fun toImportedCourse(): JwApi.ImportedCourse = JwApi.ImportedCourse(
        name = name, position = position, day = day,
        startSection = startSection, endSection = endSection,
        weeks = weeks, teacher = teacher
    )

    /**
     * The note is carried over as the remark.
     */
    fun toParsedExternal(): ShareCode.ParsedExternalCourse = ShareCode.ParsedExternalCourse(
        name = name, teacher = teacher, position = position, day = day,
        startSection = startSection, endSection = endSection,
        weeks = weeks,
        remark = note
    )

    /**
     * The caller supplies the id and color index; the note becomes the remark.
     */
    fun toCourse(id: String, colorIndex: Int): Course = Course(
        id = id,
        name = name,
        teacher = teacher,
        position = position,
        day = day,
        startSection = startSection,
        endSection = endSection,
        colorIndex = colorIndex,
        remark = note,
        weeks = weeks
    )

    // Ordered field map; parity is stored as its token
    internal fun toMap(): Map<String, Any?> = linkedMapOf(
        "name" to name,
        "teacher" to teacher,
        "position" to position,
        "day" to day,
        "startSection" to startSection,
        "endSection" to endSection,
        "weeks" to weeks,
        "weekParity" to parity.token,
        "note" to note,
        "customStartTime" to customStartTime,
        "customEndTime" to customEndTime,
        "periodTimes" to periodTimes,
        "originalPeriodTimes" to originalPeriodTimes,
        "placeholder" to placeholder
    )
}
