/*
 * Describes a doctor tied to a department through departmentId, with a default title and a fee
 * held as whole cents.
 */
package com.cyrovio.schedule.core.data.campus

data class ClinicDoctor(
    val id: String,
    val departmentId: String,
    val name: String,
    val title: String = "主治医师",
    val yearsOfPractice: Int = 0,
    val specialty: String = "",
    val consultationFeeCents: Long = 0L,
)
