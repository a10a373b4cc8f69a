/*
 * Grade outcome of a course, each value carrying its display label.
 */
package com.cyrovio.schedule.core.domain.planning

/** 修读状态。 */
enum class CourseStatus(val label: String) {
    PASSED("已通过"),

    FAILED("未通过"),

    IN_PROGRESS("在读"),

    UNKNOWN("无成绩")
}
