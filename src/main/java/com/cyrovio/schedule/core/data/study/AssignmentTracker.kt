package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

// ---------- 跟踪维度扩展 ----------

/** 超期天数（0 表示未超期）。 */
fun StudyAssignment.overdueDays(now: LocalDateTime): Int {
    val minutes = minutesLeft(now)
    // Zero minutes left counts as not overdue.
    if (minutes >= 0) return 0
    // Truncates toward zero: 90 minutes late gives 0 days, 1500 gives 1.
    return (-minutes / (60 * 24)).toInt()
}

/** 与另一作业的截止时间差（分钟，正值表示另一作业更晚）。 */
fun StudyAssignment.minutesUntil(other: StudyAssignment): Long {
    // Counts whole minutes only and drops any partial minute.
    return ChronoUnit.MINUTES.between(dueAt, other.dueAt)
}

/** 成绩与平均分差值（>0 高于平均）。无成绩或无平均分返回 null。 */
fun StudyAssignment.scoreGap(average: Double?): Double? {
    val score = normalizedScore() ?: return null
    val avg = average ?: return null
    return score - avg
}

/** 与另一作业完成度之差的绝对值。 */
fun StudyAssignment.progressGap(other: StudyAssignment): Float {
    return kotlin.math.abs(completion() - other.completion())
}
