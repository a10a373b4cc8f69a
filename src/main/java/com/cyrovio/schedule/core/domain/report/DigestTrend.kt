/*
 * Direction of a metric's change, each with a Chinese label; FLAT is DigestMetric's default.
 */
package com.cyrovio.schedule.core.domain.report

enum class DigestTrend(val label: String) {
    UP("上升"),
    DOWN("下降"),
    FLAT("持平")
}
