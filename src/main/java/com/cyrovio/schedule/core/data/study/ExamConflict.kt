package com.cyrovio.schedule.core.data.study

/**
 * 两场考试之间的时间冲突记录。
 *
 * @param first 第一场考试
 * @param second 第二场考试
 * @param sameDay 两场是否落在同一天
 * @param overlapMinutes 重叠或间隔的分钟数
 */
data class ExamConflict(
    val first: StudyExam,
    val second: StudyExam,
    val sameDay: Boolean,
    val overlapMinutes: Long
) {
    /**
     * With sameDay true and the two exams not overlapping, overlapMinutes is worded as a too-short
     * gap; otherwise it is the overlap.
     */
    fun describe(): String =
        if (sameDay && maxOf(first.startAt, second.startAt) >= minOf(first.endAt, second.endAt)) {
            "同一天的两场考试（间隔不足 $overlapMinutes 分钟）"
        } else {
            "考试时间重叠 $overlapMinutes 分钟"
        }
}
