/*
 * Each scope maps to the entity kinds it exports. Full takes every SyncEntityKind entry, and
 * Settings is the only other scope covering several kinds.
 */
package com.cyrovio.schedule.core.data.sync

/** 传输包包含的数据范围。范围之外的实体不会被导出。 */
enum class TransferScope(val label: String, val kinds: Set<SyncEntityKind>) {
    Full("全部数据", SyncEntityKind.entries.toSet()),
    Courses("仅课程", setOf(SyncEntityKind.Course)),
    Events("仅自定义日程", setOf(SyncEntityKind.CustomEvent)),
    Exams("仅考试", setOf(SyncEntityKind.Exam)),
    Settings("仅设置", setOf(SyncEntityKind.Preference, SyncEntityKind.TimeScheme, SyncEntityKind.Term)),
    Reminders("仅提醒", setOf(SyncEntityKind.Reminder)),
}
