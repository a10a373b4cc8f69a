/*
 * Reading progress of a material, each state with a display label.
 */
package com.cyrovio.schedule.core.data.study

/** 阅读状态。 */
enum class MaterialReadState(val label: String) {
    UNREAD("未读"),
    READING("在读"),
    READ("已读"),
}
