/*
 * Bundles departments, appointments and medical records into one value.
 */
package com.cyrovio.schedule.core.data.campus

data class ClinicSnapshot(
    val departments: List<ClinicDepartmentView>,
    val appointments: List<ClinicAppointment>,
    val records: List<MedicalRecord>
)
