package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/** 校医院预约挂号。 */
data class ClinicAppointment(
    val id: String,
    val slotId: String,
    val departmentId: String,
    val doctorName: String,
    val departmentName: String,
    val date: LocalDate,
    /** 预约时段起始分钟。 */
    val startMinute: Int,
    val endMinute: Int,
    val patientName: String,
    val symptom: String = "",
    val state: AppointmentState = AppointmentState.PENDING,
    val serialNumber: Int = 0,
    val createdAt: LocalDateTime = LocalDateTime.now(),
    /** 挂号费（分）。 */
    val feeCents: Long = 0L,
)
