package com.cyrovio.schedule.core.data.campus

/**
 * 驿站自提点，默认保留期 7 天。
 */
data class PickupStation(
    val id: String,
    val name: String,
    val building: String = "",
    val address: String = "",
    val location: GeoPoint? = null,
    val hours: OpeningHours = OpeningHours(),
    val services: List<StationService> = emptyList(),
    val phone: String = "",
    val retentionDays: Int = 7,  // 默认保留 7 天
    val openNow: Boolean = true,
)
