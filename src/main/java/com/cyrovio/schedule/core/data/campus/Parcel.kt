package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

/** A tracked parcel and its pickup details. */
data class Parcel(
    val id: String,
    val company: ExpressCompany,
    /** Tracking / waybill number. */
    val trackingNo: String,
    /** Parcel name or a short description. */
    val packageName: String,
    val state: ParcelState,
    val stationId: String? = null,
    val arrivedAt: LocalDateTime? = null,
    /** Pickup code; empty by default. */
    val pickupCode: String = "",
    /** Fee in cents. */
    val feeCents: Long = 0,
    val weightKg: Double = 0.0,
    val fragile: Boolean = false,
    val note: String = "",
    /** Optional locker location; empty by default. */
    val lockerLocation: String = "",
) {
    /**
     * Only ARRIVED counts; every other state, including EXCEPTION, is not awaiting pickup.
     */
    val awaitingPickup: Boolean get() = state == ParcelState.ARRIVED
    /**
     * A code is reported only while the parcel waits at the station; whitespace-only codes count
     * as none.
     */
    val hasPickupCode: Boolean get() = pickupCode.isNotBlank() && awaitingPickup
}
