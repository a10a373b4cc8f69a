/*
 * Describes a clinic department; floor, phone, introduction and tags default to empty when not
 * given.
 */
package com.cyrovio.schedule.core.data.campus

data class ClinicDepartment(
    val id: String,
    val name: String,
    val kind: ClinicDepartmentKind,
    val floor: String = "",
    val phone: String = "",
    val introduction: String = "",
    val tags: List<String> = emptyList(),
)
