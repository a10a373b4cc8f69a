/*
 * Defines the fixed custom event type labels and two eleven-period bell schedules, summer and
 * winter. Both schedules share periods one to four and differ from period five onward.
 * defaultSlotsForMode picks one of them by mode.
 */
package com.cyrovio.schedule.core.model

/**
 * Five fixed type labels, held in a list so their order is kept.
 */
val CUSTOM_EVENT_TYPES: List<String> = listOf("学习", "活动", "会议", "提醒", "其他")

/** 夏令时 11 节时间表。 */
val SUMMER_TIME_SLOTS: List<TimeSlot> = listOf(
    TimeSlot(1, "08:00", "08:45", "第1节"),
    TimeSlot(2, "08:50", "09:35", "第2节"),
    TimeSlot(3, "10:00", "10:45", "第3节"),
    TimeSlot(4, "10:50", "11:35", "第4节"),
    TimeSlot(5, "14:30", "15:15", "第5节"),
    TimeSlot(6, "15:20", "16:05", "第6节"),
    TimeSlot(7, "16:30", "17:15", "第7节"),
    TimeSlot(8, "17:20", "18:05", "第8节"),
    TimeSlot(9, "19:00", "19:45", "第9节"),
    TimeSlot(10, "19:50", "20:35", "第10节"),
    TimeSlot(11, "20:40", "21:30", "第11节"),
)

/** 冬令时默认时间表。 */
val WINTER_TIME_SLOTS: List<TimeSlot> = listOf(
    TimeSlot(1, "08:00", "08:45", "第1节"),
    TimeSlot(2, "08:50", "09:35", "第2节"),
    TimeSlot(3, "10:00", "10:45", "第3节"),
    TimeSlot(4, "10:50", "11:35", "第4节"),
    TimeSlot(5, "14:00", "14:45", "第5节"),
    TimeSlot(6, "14:50", "15:35", "第6节"),
    TimeSlot(7, "16:00", "16:45", "第7节"),
    TimeSlot(8, "16:50", "17:35", "第8节"),
    TimeSlot(9, "18:30", "19:15", "第9节"),
    TimeSlot(10, "19:20", "20:05", "第10节"),
    TimeSlot(11, "20:15", "21:00", "第11节"),
)

/**
 * Only WINTER yields the winter table; any other mode falls back to the summer slots.
 */
fun defaultSlotsForMode(mode: TimeMode): List<TimeSlot> =
    if (mode == TimeMode.WINTER) WINTER_TIME_SLOTS else SUMMER_TIME_SLOTS
