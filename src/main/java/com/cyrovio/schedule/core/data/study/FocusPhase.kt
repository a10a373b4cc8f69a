/*
 * Lists timer phases with display labels; only FOCUS is flagged as focus time.
 */
package com.cyrovio.schedule.core.data.study

enum class FocusPhase(val label: String, val isFocus: Boolean) {
    IDLE("待开始", false),
    FOCUS("专注中", true),
    SHORT_BREAK("短休息", false),
    LONG_BREAK("长休息", false)
}
