/*
 * Reports a room already taken by another course in the same weekday slot, keeping both section
 * ranges, with the issue kind and related room fixed from its own fields.
 */
package com.cyrovio.schedule.core.domain.planning

/** 教室在同一时段已被其他课程占用。 */
data class RoomDoubleBooking(
    override val day: Int,
    override val weeks: List<Int>,
    val room: String,
    val startSection: Int,
    val endSection: Int,
    /** 现有课程占用的节次区间。 */
    val otherStartSection: Int,
    val otherEndSection: Int,
    override val otherCourseId: String?,
    override val otherCourseName: String,
    override val relatedTeacher: String? = null,
) : PlanIssue() {
    override val kind: IssueKind
        get() = IssueKind.ROOM_DOUBLE_BOOK
    override val relatedRoom: String
        get() = room

    /**
     * The message lists the room, weekday and requested sections, then the occupying course with
     * its sections and the affected weeks.
     */
    override fun describe(): String =
        "教室 $room 在${weekdayLabel(day)}${sectionLabel(startSection, endSection)}" +
            "已被《$otherCourseName》${sectionLabel(otherStartSection, otherEndSection)}" +
            "占用（${weeksLabel(weeks)}）"
}
