/*
 * Lifecycle states of a clue, each with a display label; LostClue defaults to OPEN.
 */
package com.cyrovio.schedule.core.data.campus

enum class LostClueState(val label: String) {
    OPEN("寻找中"),
    CLAIMED("已认领"),
    CLOSED("已关闭")
}
