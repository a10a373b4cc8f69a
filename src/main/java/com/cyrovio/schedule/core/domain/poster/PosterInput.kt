package com.cyrovio.schedule.core.domain.poster

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 一张海报的全部输入：一周的课程、周次与学期信息、节次时间、字段开关与署名。
 */
data class PosterInput(
    val courses: List<PosterCourse>,
    val week: Int = 1,
    val totalWeeks: Int = 20,
    val termLabel: String = "",
    /** 学期第一周内任一天；null 时不显示日期。 */
    val semesterStart: LocalDate? = null,
    val timeSlots: List<PosterTimeSlot> = emptyList(),
    val fields: PosterFields = PosterFields.All,
    val author: String = "",
    val brand: String = "",
    val titleOverride: String? = null,
    val subtitleOverride: String? = null,
    val footerOverride: String? = null,
    val generatedAt: LocalDateTime = LocalDateTime.now(),
    val today: LocalDate? = generatedAt.toLocalDate(),
) {
    /** 排版用的周次，至少为 1。 */
    val effectiveWeek: Int get() = week.coerceAtLeast(1)

    /** 第 [dayIndex] 天（0=周一）的日期；没有开学日期时为 null。 */
    fun dateFor(dayIndex: Int): LocalDate? =
        semesterStart?.let { PosterWeekLabel.dateOf(it, effectiveWeek, dayIndex) }

    fun dayLabel(dayIndex: Int): String = PosterDateText.weekday(dayIndex)

    /** 按节次号排序的前 [sections] 个节次时间。 */
    fun resolvedSlots(sections: Int): List<PosterTimeSlot> =
        timeSlots.sortedBy { it.number }.take(sections.coerceAtLeast(0))
}
