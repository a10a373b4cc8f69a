/*
 * Enumerates repair kinds; each constant carries a Chinese label string alongside its name.
 */
package com.cyrovio.schedule.core.data.campus

/** 维修类别。 */
enum class RepairCategory(val label: String) {
    PLUMBING("水暖"),
    ELECTRIC("电路"),
    FURNITURE("家具"),
    DOOR_LOCK("门锁"),
    NETWORK("网络"),
    AIR_CONDITIONER("空调"),
    OTHER("其他"),
}
