/*
 * Pairs a department with its doctors and its total and available slot counts.
 */
package com.cyrovio.schedule.core.data.campus

data class ClinicDepartmentView(
    val department: ClinicDepartment,
    val doctors: List<ClinicDoctor>,
    val slotCount: Int,
    val availableCount: Int,
)
