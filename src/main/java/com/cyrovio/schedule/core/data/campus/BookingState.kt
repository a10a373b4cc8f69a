/*
 * States of a venue booking, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

/** 预约状态。 */
enum class BookingState(val label: String) {
    RESERVED("已预约"),
    USED("已使用"),
    CANCELLED("已取消"),
    EXPIRED("已过期"),
}
