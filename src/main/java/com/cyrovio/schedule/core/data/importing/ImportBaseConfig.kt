/*
 * Holds the base values for an import draft: total weeks, period times, semester start and term.
 * The lazy big-section plan is a body property, so it is not part of equals, hashCode or copy. A
 * copied config computes its own plan.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.domain.BigSectionPlan
import com.cyrovio.schedule.core.domain.BigSectionPlanner
import com.cyrovio.schedule.core.model.TimeSlot

/**
 * 导入草稿在生成"用户草稿"时的基准配置。
 *
 * 大节规划（[bigSectionPlan]）惰性计算并缓存结果，
 * 同一份配置被多次取用时只算一遍。
 */
data class ImportBaseConfig(
    val totalWeeks: Int = 22,
    val periods: List<ImportPeriod> = emptyList(),
    val semesterStart: String? = null,
    val term: String? = null,
) {
    // 惰性大节规划：首次取用时才由节次表解析大节覆盖。
    val bigSectionPlan: BigSectionPlan by lazy {
        // Periods become time slots with no alias, and the period count is passed as the second
        // argument.
        BigSectionPlanner.resolve(periods.map { TimeSlot(it.number, it.startTime, it.endTime, null) }, periods.size)
    }

    companion object {
        /**
         * A null slot list produces empty periods, and each slot keeps only its number, start time
         * and end time.
         */
        fun of(
            totalWeeks: Int,
            slots: List<TimeSlot>?,
            semesterStart: String?,
            term: String?,
        ): ImportBaseConfig = ImportBaseConfig(
            totalWeeks = totalWeeks,
            periods = slots.orEmpty().map { ImportPeriod(it.number, it.startTime, it.endTime) },
            semesterStart = semesterStart,
            term = term,
        )
    }
}
