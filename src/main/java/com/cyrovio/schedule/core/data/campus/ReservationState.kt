/*
 * Lists reservation states, each constant carrying its Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class ReservationState(val label: String) {
    WAITING("排队中"),
    AVAILABLE("可取书"),
    EXPIRED("已过期"),
    CANCELLED("已取消"),
}
