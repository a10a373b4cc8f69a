package com.cyrovio.schedule.compose.life2

import androidx.compose.runtime.Composable
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.core.data.campus.AppointmentState
import com.cyrovio.schedule.core.data.campus.AssemblyPoint
import com.cyrovio.schedule.core.data.campus.BookItem
import com.cyrovio.schedule.core.data.campus.BookingState
import com.cyrovio.schedule.core.data.campus.CampusActivity
import com.cyrovio.schedule.core.data.campus.ClinicAppointment
import com.cyrovio.schedule.core.data.campus.ClinicDoctor
import com.cyrovio.schedule.core.data.campus.ClinicSlot
import com.cyrovio.schedule.core.data.campus.Club
import com.cyrovio.schedule.core.data.campus.FitnessLevel
import com.cyrovio.schedule.core.data.campus.FitnessResult
import com.cyrovio.schedule.core.data.campus.FitnessStandard
import com.cyrovio.schedule.core.data.campus.LoanRecord
import com.cyrovio.schedule.core.data.campus.LoanState
import com.cyrovio.schedule.core.data.campus.LostClue
import com.cyrovio.schedule.core.data.campus.LostClueState
import com.cyrovio.schedule.core.data.campus.MedicalRecord
import com.cyrovio.schedule.core.data.campus.PurchaseRequest
import com.cyrovio.schedule.core.data.campus.Reservation
import com.cyrovio.schedule.core.data.campus.ReservationState
import com.cyrovio.schedule.core.data.campus.SafetyBulletin
import com.cyrovio.schedule.core.data.campus.SignupRecord
import com.cyrovio.schedule.core.data.campus.SportCheckIn
import com.cyrovio.schedule.core.data.campus.SportVenue
import com.cyrovio.schedule.core.data.campus.VenueBooking
import com.cyrovio.schedule.core.data.campus.minuteText

// The list rows of the campus module screens, one per kind of item they list.

private val dateTimeFmt = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm")

// 校医院
@Composable
internal fun DoctorRow(doctor: ClinicDoctor) = CampusRow(
    doctor.name, listOf("${doctor.title} · 从业 ${doctor.yearsOfPractice} 年", doctor.specialty),
    badge = if (doctor.consultationFeeCents > 0) yuanLabel(doctor.consultationFeeCents) else null,
)

@Composable
internal fun SlotRow(slot: ClinicSlot, onPick: (ClinicSlot) -> Unit) = CampusRow(
    "${slot.date} ${slot.sessionLabel} ${slot.timeText}",
    listOf("剩余 ${slot.remaining}/${slot.capacity} 号 · ${yuanLabel(slot.feeCents)}", slot.room),
    badge = if (slot.available) "可约" else "已约满",
    badgeKind = if (slot.available) DsBadgeKind.Success else DsBadgeKind.Neutral,
    onClick = if (slot.available) ({ onPick(slot) }) else null,
)

@Composable
internal fun AppointmentRow(appointment: ClinicAppointment, onCancel: (String) -> Unit) = CampusRow(
    "${appointment.departmentName} · ${appointment.doctorName}",
    listOf(
        "${appointment.date} ${minuteText(appointment.startMinute)}-${minuteText(appointment.endMinute)} · ${appointment.serialNumber} 号",
        "就诊人 ${appointment.patientName}" + if (appointment.symptom.isNotBlank()) " · ${appointment.symptom}" else "",
    ),
    badge = appointment.state.label,
    badgeKind = if (appointment.state == AppointmentState.CONFIRMED) DsBadgeKind.Success else DsBadgeKind.Neutral,
    action = if (appointment.state == AppointmentState.PENDING || appointment.state == AppointmentState.CONFIRMED) {
        { CampusActionButton("取消", { onCancel(appointment.id) }, tone = CampusButtonTone.Warning, compact = true) }
    } else null,
)

@Composable
internal fun RecordRow(record: MedicalRecord) = CampusRow(
    "${record.departmentName} · ${record.kind.label}",
    listOf(record.diagnosis, record.prescription, "${record.occurredAt.format(dateTimeFmt)} · ${yuanLabel(record.costCents)}"),
)

// 图书馆
@Composable
internal fun LibraryBookRow(book: BookItem, waitlist: Int, isLast: Boolean, onBorrow: () -> Unit, onReserve: () -> Unit) = CampusRow(
    book.title,
    listOf("${book.author} · ${book.publisher}", "${book.shelfLocation} · 可借 ${book.availableCopies}/${book.totalCopies}" + if (waitlist > 0) " · 预约 $waitlist 人" else ""),
    badge = book.category.label,
    action = {
        if (book.borrowable) CampusActionButton("借阅", onBorrow, compact = true)
        else CampusActionButton("预约", onReserve, tone = CampusButtonTone.Neutral, compact = true)
    },
)

@Composable
internal fun LibraryLoanRow(
    loan: LoanRecord, state: LoanState, overdueDays: Long, fineCents: Long, isLast: Boolean,
    onRenew: () -> Unit, onReturn: () -> Unit,
) = CampusRow(
    loan.bookTitle,
    listOf(
        "借于 ${loan.borrowedAt} · 应还 ${loan.dueAt} · 续借 ${loan.renewCount} 次",
        if (overdueDays > 0) "逾期 $overdueDays 天 · 罚金 ${yuanLabel(fineCents)}" else "",
    ),
    badge = state.label,
    badgeKind = when (state) {
        LoanState.OVERDUE -> DsBadgeKind.Error
        LoanState.DUE_SOON -> DsBadgeKind.Warning
        else -> DsBadgeKind.Neutral
    },
    action = if (state == LoanState.RETURNED) null else {
        {
            if (loan.renewable) CampusActionButton("续借", onRenew, compact = true)
            CampusActionButton("归还", onReturn, tone = CampusButtonTone.Neutral, compact = true)
        }
    },
)

@Composable
internal fun LibraryReservationRow(reservation: Reservation, isLast: Boolean, onCancel: () -> Unit) = CampusRow(
    reservation.bookTitle,
    listOf("排队第 ${reservation.queuePosition} 位 · ${reservation.expiresAt} 到期"),
    badge = reservation.state.label,
    action = if (reservation.state == ReservationState.WAITING) {
        { CampusActionButton("取消", onCancel, tone = CampusButtonTone.Warning, compact = true) }
    } else null,
)

@Composable
internal fun LibraryPurchaseRow(request: PurchaseRequest, isLast: Boolean) = CampusRow(
    request.title,
    listOf("${request.author} · ${request.submittedAt} · ${request.supporterCount} 人想要", request.reason),
    badge = request.state.label,
)

// 快递
@Composable
internal fun StationRow(name: String, location: String, openHours: String, contact: String, onClick: () -> Unit) =
    CampusRow(name, listOf(location, openHours, contact), onClick = onClick)

// 体育
@Composable
internal fun BookingItem(booking: VenueBooking, onCancelBooking: (String) -> Unit, venues: List<SportVenue>) {
    val venue = venues.firstOrNull { it.id == booking.venueId }
    CampusRow(
        venue?.name ?: booking.venueId,
        listOf("${booking.date} ${booking.startHour}:00-${booking.endHour}:00" + (venue?.let { " · ${yuanLabel(booking.estimatedCost(it.hourlyFeeCents))}" } ?: ""), booking.purpose),
        badge = booking.state.label,
        action = if (booking.state == BookingState.RESERVED) {
            { CampusActionButton("取消", { onCancelBooking(booking.id) }, tone = CampusButtonTone.Warning, compact = true) }
        } else null,
    )
}

@Composable
internal fun CheckInItem(checkIn: SportCheckIn, venues: List<SportVenue>) = CampusRow(
    venues.firstOrNull { it.id == checkIn.venueId }?.name ?: checkIn.venueId,
    listOf("${checkIn.date} · ${campusDurationText(checkIn.minutes)}", checkIn.kind),
)

@Composable
internal fun QuickStartItem(venue: SportVenue, onClick: () -> Unit) = CampusRow(
    venue.name, listOf("${venue.kind.label} · ${venue.building}"), onClick = onClick,
)

@Composable
internal fun StandardItem(standard: FitnessStandard) = CampusRow(
    standard.item.label,
    listOf(
        "男 及格 ${standard.maleQualified}${standard.item.unit}" + (standard.maleExcellent?.let { " · 优秀 $it${standard.item.unit}" } ?: ""),
        "女 及格 ${standard.femaleQualified}${standard.item.unit}" + (standard.femaleExcellent?.let { " · 优秀 $it${standard.item.unit}" } ?: ""),
    ),
)

@Composable
internal fun FitnessResultItem(result: FitnessResult) = CampusRow(
    result.item.label,
    listOf("${result.value}${result.item.unit} · ${result.standardText}"),
    badge = result.level.label,
    badgeKind = if (result.level == FitnessLevel.entries.last()) DsBadgeKind.Error else DsBadgeKind.Success,
)

// 应急
@Composable
internal fun AssemblyPointRow(point: AssemblyPoint) = CampusRow(
    point.name, listOf(point.building, point.description, if (point.capacity > 0) "可容纳 ${point.capacity} 人" else ""),
)

@Composable
internal fun SafetyBulletinRow(bulletin: SafetyBulletin, onClick: () -> Unit) = CampusRow(
    bulletin.title, listOf("${bulletin.area} · ${bulletin.publishedAt}", bulletin.body),
    badge = bulletin.level.label, badgeKind = DsBadgeKind.Warning, onClick = onClick,
)

@Composable
internal fun ClueRow(clue: LostClue, onClaim: () -> Unit) = CampusRow(
    clue.title,
    listOf("${clue.category.label} · ${clue.location}", clue.description, clue.contact),
    badge = clue.state.label,
    action = if (clue.state == LostClueState.OPEN && !clue.isMine) {
        { CampusActionButton("认领", onClaim, compact = true) }
    } else null,
)

// 活动中心
@Composable
internal fun ClubCard(club: Club) = CampusRow(
    club.name, listOf("${club.category.label} · ${club.memberCount} 人 · 社长 ${club.presidentName}", club.description),
    badge = if (club.recruiting) "招新中" else null, badgeKind = DsBadgeKind.Success,
)

@Composable
internal fun SignupCard(record: SignupRecord, activity: CampusActivity?, onClick: () -> Unit) = CampusRow(
    activity?.title ?: record.activityId,
    listOf(
        "报名于 ${record.signedAt.format(dateTimeFmt)}" + (activity?.let { " · ${it.location}" } ?: ""),
        if (record.creditGranted > 0) "已得 ${record.creditGranted} 学分" else record.note,
    ),
    badge = record.state.label,
    onClick = onClick,
)
