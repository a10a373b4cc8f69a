/*
 * Origins of a planned task, each with a display label.
 */
package com.cyrovio.schedule.core.data.study

enum class TodoSource(val label: String) {
    MANUAL("手动"),
    ASSIGNMENT("作业"),
    EXAM("考试"),
    HABIT("习惯"),
}
