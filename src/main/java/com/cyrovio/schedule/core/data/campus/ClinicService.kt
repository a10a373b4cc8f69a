/*
 * Keeps an in-memory campus clinic (departments, doctors, time slots, appointments and medical
 * records) and answers booking, cancellation, triage and summary queries against it. Each list is
 * copied from the constructor arguments into a private mutable list, and `book` and `cancel` then
 * replace elements in place with `copy`. A slot's booked count and the appointment list change
 * together, so every read method sees both updates. `snapshot` and `departmentViews` build
 * read-only summaries from the same shared lists.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/** 把一天内的分钟数格式化为 HH:mm，超出范围的值按 24 小时取模。 */
fun minuteText(minuteOfDay: Int): String {
    // Double modulo keeps negative input in 0..1439, e.g. -30 gives 1410, shown as 23:30, and 1500
    // gives 60, shown as 01:00.
    val clamped = ((minuteOfDay % 1440) + 1440) % 1440
    val hour = clamped / 60
    val minute = clamped % 60
    return "%02d:%02d".format(hour, minute)
}

/**
 * 本地校医院服务。号源计算、预约写入与取消放在这里，不暴露任何网络能力。
 */
class ClinicService(
    departments: List<ClinicDepartment> = emptyList(),
    doctors: List<ClinicDoctor> = emptyList(),
    slots: List<ClinicSlot> = emptyList(),
    appointments: List<ClinicAppointment> = emptyList(),
    records: List<MedicalRecord> = emptyList(),
) {
    private val departmentList: MutableList<ClinicDepartment> = departments.toMutableList()
    private val doctorList: MutableList<ClinicDoctor> = doctors.toMutableList()
    private val slotList: MutableList<ClinicSlot> = slots.toMutableList()
    private val appointmentList: MutableList<ClinicAppointment> = appointments.toMutableList()
    private val recordList: MutableList<MedicalRecord> = records.toMutableList()

    /**
     * Returns the backing list itself, not a copy, so the caller sees any later changes to it.
     */
    fun departments(): List<ClinicDepartment> = departmentList

    fun doctorsOf(departmentId: String): List<ClinicDoctor> =
        doctorList.filter { it.departmentId == departmentId }

    fun doctor(doctorId: String): ClinicDoctor? = doctorList.firstOrNull { it.id == doctorId }

    fun slotsOf(departmentId: String, date: LocalDate): List<ClinicSlot> =
        slotList.filter { it.departmentId == departmentId && it.date == date }
            .sortedBy { it.startMinute }

    /** 某科室在 [from, from + days) 内号源的剩余可约总数。 */
    fun availabilityOf(departmentId: String, from: LocalDate, days: Int): Int =
        slotList.filter {
            // The date window is half-open, so a `days` value of zero or less matches no slot and
            // the sum is 0.
            it.departmentId == departmentId &&
                it.date >= from &&
                it.date < from.plusDays(days.toLong())
        }.sumOf { it.remaining }

    fun book(
        slotId: String,
        patientName: String,
        symptom: String = "",
        now: LocalDateTime = LocalDateTime.now(),
    ): ClinicBookingResult {
        // Checks run in this order: the slot exists, the slot is available, and no clashing
        // appointment exists. A failure returns state CANCELLED plus a message, and leaves both
        // lists unchanged.
        val slotIndex = slotList.indexOfFirst { it.id == slotId }
        if (slotIndex < 0) {
            return ClinicBookingResult(AppointmentState.CANCELLED, "号源不存在或已过期")
        }
        val slot = slotList[slotIndex]
        if (!slot.available) {
            return ClinicBookingResult(AppointmentState.CANCELLED, "该时段号源已约满", slot = slot)
        }
        // The clash test looks at any non-cancelled appointment with the same date and start
        // minute, whatever its slot or patient.
        if (appointmentList.any {
                it.state != AppointmentState.CANCELLED &&
                    it.date == slot.date &&
                    it.startMinute == slot.startMinute
            }) {
            return ClinicBookingResult(
                AppointmentState.CANCELLED,
                "同一时段已有预约，请勿重复挂号",
                slot = slot,
            )
        }
        // A doctor or department missing from the lists does not block the booking; the fallback
        // names are stored in the appointment instead.
        val doctor = doctor(slot.doctorId)
        val department = departmentList.firstOrNull { it.id == slot.departmentId }
        // The ID is numbered from the list size. Cancelled appointments stay in the list, so the
        // size only grows.
        val appointmentId = "appt-${appointmentList.size + 1}"
        val appointment = ClinicAppointment(
            id = appointmentId,
            slotId = slot.id,
            departmentId = slot.departmentId,
            doctorName = doctor?.name ?: "值班医生",
            departmentName = department?.name ?: "校医院",
            date = slot.date,
            startMinute = slot.startMinute,
            endMinute = slot.endMinute,
            patientName = patientName,
            symptom = symptom,
            state = AppointmentState.CONFIRMED,
            serialNumber = slot.booked + 1,
            createdAt = now,
            feeCents = slot.feeCents,
        )
        // The serial number above uses the count before this increment. For example, a slot with 3
        // booked gives serial 4 and is then stored with booked = 4.
        slotList[slotIndex] = slot.copy(booked = slot.booked + 1)
        appointmentList += appointment
        return ClinicBookingResult(
            state = AppointmentState.CONFIRMED,
            message = "预约成功",
            appointment = appointment,
            slot = slot,
        )
    }

    fun cancel(appointmentId: String): Boolean {
        val appointmentIndex = appointmentList.indexOfFirst { it.id == appointmentId }
        if (appointmentIndex < 0) return false
        val appointment = appointmentList[appointmentIndex]
        // Only appointments that are not COMPLETED or CANCELLED can be cancelled, so a repeated
        // cancel returns false and does not decrement the slot twice.
        if (appointment.state == AppointmentState.COMPLETED ||
            appointment.state == AppointmentState.CANCELLED
        ) return false
        appointmentList[appointmentIndex] = appointment.copy(state = AppointmentState.CANCELLED)
        val slotIndex = slotList.indexOfFirst { it.id == appointment.slotId }
        if (slotIndex >= 0) {
            val slot = slotList[slotIndex]
            // The decrement stops at zero. If the slot is gone, the appointment is still marked
            // cancelled and the method returns true.
            slotList[slotIndex] = slot.copy(booked = (slot.booked - 1).coerceAtLeast(0))
        }
        return true
    }

    /**
     * Sorts by date, then by start minute within a day, into a new list.
     */
    fun appointments(): List<ClinicAppointment> =
        appointmentList.sortedWith(compareBy({ it.date }, { it.startMinute }))

    fun activeAppointments(): List<ClinicAppointment> =
        appointments().filter { it.state == AppointmentState.PENDING || it.state == AppointmentState.CONFIRMED }

    /**
     * Depends on the sort order above, so it returns the earliest active appointment dated today
     * or later. The time of day is not compared.
     */
    fun nextAppointment(today: LocalDate = LocalDate.now()): ClinicAppointment? =
        activeAppointments().firstOrNull { it.date >= today }

    fun records(): List<MedicalRecord> = recordList.sortedByDescending { it.occurredAt }

    /** 诊断历史：按病历时间倒序排列并去重后的诊断列表。 */
    fun diagnosisHistory(): List<String> = recordList.sortedByDescending { it.occurredAt }
        .map { it.diagnosis }.distinct()

    /** 就诊分诊：把症状关键词映射到科室，并按现有科室清单过滤。 */
    fun triage(symptom: String): List<ClinicDepartment> {
        val text = symptom.trim()
        if (text.isEmpty()) return emptyList()
        val pattern = listOf(
            listOf("发热", "发烧", "咳嗽", "咽痛") to ClinicDepartmentKind.GENERAL,
            listOf("牙", "补牙", "拔牙", "牙疼") to ClinicDepartmentKind.DENTAL,
            listOf("皮", "痒", "疹", "痤疮") to ClinicDepartmentKind.DERMATOLOGY,
            listOf("眼", "视", "视力") to ClinicDepartmentKind.OPHTHALMOLOGY,
            listOf("耳", "鼻", "咽", "喉") to ClinicDepartmentKind.ENT,
            listOf("焦虑", "失眠", "情绪", "压力") to ClinicDepartmentKind.PSYCH,
            listOf("扭伤", "骨折", "关节", "腰", "颈") to ClinicDepartmentKind.ORTHOPEDIC,
            listOf("痛经", "妇科", "月经") to ClinicDepartmentKind.GYNECOLOGY,
            listOf("中医", "针灸", "推拿", "调理") to ClinicDepartmentKind.TCM,
            listOf("疫苗", "接种", "HPV", "加强针") to ClinicDepartmentKind.VACCINE,
        )
        // Matching is by substring, and several groups can match at once. For example, "咽痛"
        // matches both the GENERAL keyword "咽痛" and the ENT keyword "咽", so both kinds are
        // returned.
        val matched = pattern.filter { (keys, _) -> keys.any { text.contains(it, ignoreCase = true) } }
            .ifEmpty { return emptyList() }
        val kinds = matched.map { (_, kind) -> kind }
        // Results follow the order of the department list, not the order of the keyword groups. A
        // matched kind with no department adds nothing.
        return departmentList.filter { kinds.contains(it.kind) }
    }

    /** 按月份给出的季节性健康建议，后接通用就诊提示。 */
    fun healthTips(month: Int = LocalDate.now().monthValue): List<String> {
        val seasonal = when (month) {
            // November is grouped with the winter months. The else branch covers September,
            // October and any month value outside 1..12.
            12, 1, 2, 11 -> listOf(
                "低温注意保暖，警惕感冒与冻伤",
                "期末压力大，情绪问题可预约心理中心",
            )
            3, 4, 5 -> listOf(
                "换季温差大，昼夜温差注意添衣",
                "花粉季，呼吸道敏感者备好口罩",
            )
            6, 7, 8 -> listOf(
                "高温时段避免长时间户外运动",
                "注意补水与电解质，谨防中暑",
            )
            else -> listOf(
                "规律作息，均衡饮食",
                "每周至少三次、每次 30 分钟中等强度运动",
            )
        }
        return seasonal + listOf(
            "就诊请携带校园卡与就诊码",
            "发热超过 38.5℃ 请先到发热门诊分诊",
            "体检报告可在校医院公众号自助查询",
        )
    }

    /**
     * Every department gets a view, including those with no slots on the date, which show zero
     * counts.
     */
    fun departmentViews(date: LocalDate): List<ClinicDepartmentView> = departmentList.map { dept ->
        val slots = slotList.filter { it.departmentId == dept.id && it.date == date }
        ClinicDepartmentView(
            department = dept,
            doctors = doctorsOf(dept.id),
            slotCount = slots.size,
            availableCount = slots.sumOf { it.remaining },
        )
    }

    fun snapshot(date: LocalDate = LocalDate.now()): ClinicSnapshot = ClinicSnapshot(
        departments = departmentViews(date),
        appointments = appointments(),
        records = records(),
    )
}
