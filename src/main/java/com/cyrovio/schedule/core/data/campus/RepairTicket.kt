/*
 * Holds one repair request: category, state, booking slot, costs in whole cents, location and
 * responses; whether it is open depends on state alone.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

/** 报修工单。 */
data class RepairTicket(
    val id: String,
    val category: RepairCategory,
    val title: String,
    val description: String,
    val state: RepairState,
    val submittedAt: LocalDateTime,
    val appointmentSlot: String = "",
    val estimatedCostCents: Long = 0,
    val actualCostCents: Long? = null,
    val handler: String = "",
    val feedback: String = "",
    val buildingId: String = "",
    val roomNumber: String = "",
    val respondedAt: LocalDateTime? = null,
) {
    /**
     * True for SUBMITTED, ACCEPTED, SCHEDULED or IN_PROGRESS; any new RepairState constant counts
     * as open unless it is added here.
     */
    val open: Boolean
        get() = state != RepairState.COMPLETED && state != RepairState.CANCELLED && state != RepairState.REJECTED
}
