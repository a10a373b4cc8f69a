/*
 * Topic list filter choices, each carrying its Chinese label for display.
 */
package com.cyrovio.schedule.compose.xxt

enum class XxtTopicFilter(val label: String) {
    All("全部"),
    Unread("未读"),
    Pinned("置顶")
}
