/*
 * Ranks queue crowding in four steps, each with a text label.
 */
package com.cyrovio.schedule.core.data.campus

enum class QueueLevel(val label: String) {
    NONE("无需排队"),
    SHORT("较快"),
    MEDIUM("一般"),
    LONG("拥挤"),
}
