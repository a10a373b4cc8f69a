package com.cyrovio.schedule.core.data.campus

/**
 * 物流一站式快照。
 *
 * @property parcels  全部包裹
 * @property stations 全部驿站
 * @property pendingCount 待自取包裹数
 * @property overdueCount 逾期（滞留）包裹数
 */
data class LogisticsSnapshot(
    val parcels: List<Parcel>,
    val stations: List<PickupStation>,
    val pendingCount: Int,
    val overdueCount: Int
)
