/*
 * Bundles a booking attempt's state and message with any appointment or slot involved.
 */
package com.cyrovio.schedule.core.data.campus

data class ClinicBookingResult(
    val state: AppointmentState,
    val message: String,
    val appointment: ClinicAppointment? = null,
    val slot: ClinicSlot? = null,
) {
    /**
     * Success depends only on whether an appointment is present, not on state.
     */
    val ok: Boolean
        get() = appointment != null
}
