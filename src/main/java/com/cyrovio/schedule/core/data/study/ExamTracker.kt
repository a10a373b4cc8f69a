package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** 是否需要携带备考物品（根据要求的事项是否非空判断）。 */
fun StudyExam.needsItems(): Boolean = requiredItems.isNotEmpty()

/** 距考试开始的分钟数（负数表示已开始/已结束）。 */
fun StudyExam.minutesUntilStart(now: LocalDateTime): Long =
    ChronoUnit.MINUTES.between(now, startAt)

/** 指定时刻是否落在考试时段内（含开始，不含结束）。 */
fun StudyExam.covers(moment: LocalDateTime): Boolean =
    !moment.isBefore(startAt) && moment.isBefore(endAt)
