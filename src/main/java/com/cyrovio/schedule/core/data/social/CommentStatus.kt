/*
 * Lists the states a comment can be in, each with a display label.
 */
package com.cyrovio.schedule.core.data.social

enum class CommentStatus(val label: String) {
    VISIBLE("正常"),
    FOLDED("已折叠"),
    REMOVED("已删除")
}
