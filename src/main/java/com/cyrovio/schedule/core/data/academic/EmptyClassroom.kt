package com.cyrovio.schedule.core.data.academic

/**
 * 规范化后的单间空教室。
 *
 * [occupied] 为"周内上课时段占用表"：key=星期(1=周一…7=周日)，value=占用的节次集合。
 */
data class EmptyClassroom(
    val building: String,
    val room: String,
    val capacity: Int = 0,
    val multimedia: Boolean = false,
    /** 周内上课时段占用：weekday(1..7) -> 占用节次集合。为空表示无占用数据。 */
    val occupied: Map<Int, Set<Int>> = emptyMap(),
) {
    /** 楼栋展示名。 */
    val floorText: String get() = building.ifBlank { "未知楼栋" }

    /** 容量展示文本。 */
    val capacityText: String get() = if (capacity > 0) "${capacity}人" else "容量未知"

    /** 该教室在 周[weekday] 第[section] 节是否空闲（无占用数据一律视为空闲）。 */
    fun isFree(weekday: Int, section: Int): Boolean =
        occupied[weekday]?.contains(section) != true

    /** 该教室在 周[weekday] 的空闲节次（1..[totalSections]）。 */
    fun freeSections(weekday: Int, totalSections: Int): List<Int> =
        (1..totalSections).filter { isFree(weekday, it) }
}
