/*
 * Sign of a metric's change, with each value paired with a display label.
 */
package com.cyrovio.schedule.core.domain.report

enum class ComparisonDirection(val label: String) {
    UP("上升"),
    DOWN("下降"),
    FLAT("持平"),
}
