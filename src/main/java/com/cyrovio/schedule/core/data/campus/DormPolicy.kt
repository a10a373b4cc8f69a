/*
 * Fixed set of dorm occupancy policies, each carrying a Chinese label string.
 */
package com.cyrovio.schedule.core.data.campus

enum class DormPolicy(val label: String) {
    MALE("男生宿舍"),
    FEMALE("女生宿舍"),
    MIXED("男女混住"),
}
