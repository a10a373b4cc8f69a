package com.cyrovio.schedule.core.data.campus

/** Lifecycle of a single parcel. */
enum class ParcelState(val label: String) {
    /** Still on the way. */
    IN_TRANSIT("运输中"),
    /** Sitting at the station, waiting for pickup. */
    ARRIVED("已到驿站"),
    /** Picked up. */
    PICKED_UP("已取件"),
    /** Logistics exception. */
    EXCEPTION("物流异常"),
    /** Returned to sender. */
    RETURNED("已退回"),
    /** Suspected lost. */
    LOST("疑似丢失"),
}
