/*
 * Maps a requested column count onto one of three fixed pane counts.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 多栏数量。
 */
enum class PaneCount(val count: Int, val label: String) {
    One(1, "单栏"),
    Two(2, "双栏"),
    Three(3, "三栏");

    companion object {
        /**
         * The count is clamped first, so 0 gives One and 7 gives Three.
         */
        fun of(count: Int): PaneCount = when (count.coerceIn(1, 3)) {
            1 -> One
            2 -> Two
            else -> Three
        }
    }
}
