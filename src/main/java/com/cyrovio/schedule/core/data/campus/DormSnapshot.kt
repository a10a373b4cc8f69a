/*
 * Holds dorm buildings, rooms, repair tickets, bills and access records; currentRoomId can be
 * null.
 */
package com.cyrovio.schedule.core.data.campus

data class DormSnapshot(
    val buildings: List<DormBuilding>,
    val rooms: List<DormRoom>,
    val tickets: List<RepairTicket>,
    val bills: List<UtilityBill>,
    val accessRecords: List<AccessRecord>,
    val currentRoomId: String?,
)
