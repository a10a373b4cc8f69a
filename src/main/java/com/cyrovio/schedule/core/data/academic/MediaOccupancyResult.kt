/*
 * Holds a room occupancy query's results and filters them by weekday and section or by room-name
 * prefix.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 教室/场馆占用查询结果。
 */
data class MediaOccupancyResult(
    val occupancies: List<MediaOccupancy> = emptyList(),
    val buildings: List<String> = emptyList(),
    val termCode: String = "",
    val error: String? = null,
) {
    val isEmpty: Boolean get() = occupancies.isEmpty()

    /**
     * 指定星期、指定小节的占用。
     */
    fun occupiedAt(weekday: Int, section: Int): List<MediaOccupancy> {
        return occupancies.filter {
            // Section ranges are inclusive: an entry spanning sections 3 to 4 matches both section
            // 3 and section 4.
            it.weekday == weekday &&
                    section in it.startSection..it.endSection
        }
    }

    /**
     * 指定教学楼的占用（按教室名前缀匹配）。
     */
    fun ofBuilding(building: String): List<MediaOccupancy> {
        return occupancies.filter { it.room.startsWith(building) }
    }
}
