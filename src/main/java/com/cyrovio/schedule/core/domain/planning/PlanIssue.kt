/*
 * Base class for planning issues: subclasses supply the day, the weeks and the other course, while
 * severity and code are read from kind, so the kind fixes both.
 */
package com.cyrovio.schedule.core.domain.planning

sealed class PlanIssue {
    abstract val kind: IssueKind
    abstract val day: Int?
    abstract val weeks: List<Int>
    abstract val otherCourseId: String?
    abstract val otherCourseName: String?

    /** 相关的教室/教师；默认没有，由子类按需覆盖。 */
    open val relatedRoom: String? get() = null
    open val relatedTeacher: String? get() = null

    val severity: PlanSeverity get() = kind.severity
    val code: String get() = kind.code

    /** 面向用户的问题描述文案。 */
    abstract fun describe(): String
}
