/*
 * Filter options for classmates, each with its own label string.
 */
package com.cyrovio.schedule.compose.social

enum class ClassmateFilter(val label: String) {
    ALL("全部"),
    SAME_CLASS("同班"),
    SAME_COURSE("同课"),
    MUTUAL("互关"),
    ANONYMOUS("匿名资料"),
}
