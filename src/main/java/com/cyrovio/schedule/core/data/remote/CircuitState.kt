/*
 * Lists the three circuit states, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.remote

enum class CircuitState(val label: String) {
    Closed("正常"),
    Open("已熔断"),
    HalfOpen("试探中"),
}
