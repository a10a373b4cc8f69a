/*
 * Pairs each entity with a short wire code; fromWire trims and lowercases its input, so " Course "
 * resolves to Course, and an unmatched code gives Unknown instead of failing.
 */
package com.cyrovio.schedule.core.data.sync

/** 业务实体 */
enum class SyncEntityKind(val wire: String, val label: String) {
    Course("course", "课程"),
    Exam("exam", "考试"),
    CustomEvent("event", "自定义日程"),
    Reminder("reminder", "提醒"),
    Term("term", "学期"),
    TimeScheme("scheme", "作息方案"),
    Preference("pref", "设置项"),
    Grade("grade", "成绩"),
    Unknown("unknown", "未知");

    companion object {
        private val byWire = entries.associateBy { it.wire }
        fun fromWire(wire: String): SyncEntityKind = byWire[wire.trim().lowercase()] ?: Unknown
    }
}
