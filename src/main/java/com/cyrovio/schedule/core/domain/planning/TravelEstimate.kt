package com.cyrovio.schedule.core.domain.planning

/**
 * 课间移动评估：前一节与本节的教室、所在楼、两楼距离 [buildingDistance] 及评分 [score]。
 */
data class TravelEstimate(
    val fromRoom: String,
    val toRoom: String,
    val fromBuilding: String,
    val toBuilding: String,
    /** 两楼距离；0 表示同楼。 */
    val buildingDistance: Int,
    val score: Int,
) {
    /** 前一节与本节同楼。 */
    val sameBuilding: Boolean get() = buildingDistance == 0

    /** 有前一节（[fromRoom] 非空白）时才有移动可言。 */
    val hasPrevious: Boolean get() = fromRoom.isNotBlank()
}
