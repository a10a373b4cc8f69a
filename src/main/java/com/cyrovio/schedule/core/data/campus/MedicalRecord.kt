/*
 * Holds one medical visit as an immutable value, typed by its kind, with cost in cents that
 * defaults to zero.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime

data class MedicalRecord(
    val id: String,
    val occurredAt: LocalDateTime,
    val departmentName: String,
    val kind: MedicalRecordKind,
    val diagnosis: String,
    val prescription: String = "",
    val costCents: Long = 0,
    val note: String = ""
)
