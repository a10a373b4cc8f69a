/*
 * Names where schedule data came from, each with a display label.
 */
package com.cyrovio.schedule.core.data.academic

enum class ScheduleQuerySource(val label: String) {
    JwServer("教务系统"),
    LocalCache("本地缓存"),
    Manual("手动录入"),
    Import("导入"),
}
