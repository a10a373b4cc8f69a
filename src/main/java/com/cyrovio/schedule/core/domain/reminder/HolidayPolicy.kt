package com.cyrovio.schedule.core.domain.reminder

/**
 * 课序块落在节假日（[HolidayCalendar.isHoliday]）时的提醒处置策略。
 *
 * - [SKIP] —— 该块不排提醒；
 * - [SHIFT] —— 顺延到最近一个不与已用块撞车的空闲日。
 */
enum class HolidayPolicy { SKIP, SHIFT }
