/*
 * Represents a user's layout choice, where Auto leaves the column count open and the others force
 * one to three panes.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 用户首选多栏布局。
 * Auto 自动；其余强制指定栏数。
 */
enum class PanePreference(val label: String) {
    Auto("自动"),
    Single("强制单栏"),
    Two("强制双栏"),
    Three("强制三栏");

    /** 换算为强制 pane 数；Auto 为 null */
    val forcedCount: Int?
        get() = when (this) {
            Auto -> null
            Single -> 1
            Two -> 2
            Three -> 3
        }

    companion object {
        /**
         * This is the reverse of forcedCount; null or any value outside 1..3 gives Auto.
         */
        fun fromCount(count: Int?): PanePreference = when (count) {
            1 -> Single
            2 -> Two
            3 -> Three
            else -> Auto
        }
    }
}
