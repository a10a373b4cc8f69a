/*
 * Keeps sports venues, bookings, check-ins and fitness standards in private mutable lists copied
 * at construction, changed only by book, cancelBooking and checkIn. A RESERVED booking blocks its
 * hours for that venue and date, and cancelling keeps the record with a new state. Check-ins feed
 * the monthly minute total, the day streak and the per-venue ranking. Evaluation matches measured
 * values to standards with a readable label, and snapshot gathers sorted views into one value.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth

/**
 * 体育标准化服务：场馆、预约、打卡、体测。
 */
class SportService(
    venues: List<SportVenue> = emptyList(),
    bookings: List<VenueBooking> = emptyList(),
    checkIns: List<SportCheckIn> = emptyList(),
    standards: List<FitnessStandard> = emptyList(),
) {
    private val venueList = venues.toMutableList()
    private val bookingList = bookings.toMutableList()
    private val checkInList = checkIns.toMutableList()
    private val standardList = standards.toMutableList()

    // ---------- 场馆 ----------
    fun venues(): List<SportVenue> = venueList
    fun venue(venueId: String): SportVenue? = venueList.firstOrNull { it.id == venueId }
    fun venuesOf(kind: VenueKind): List<SportVenue> = venueList.filter { it.kind == kind }

    // ---------- 预约 ----------
    fun bookings(): List<VenueBooking> = bookingList.sortedWith(compareBy({ it.date }, { it.startHour }))

    fun bookingsOn(date: LocalDate): List<VenueBooking> =
        bookings().filter { it.date == date && it.state != BookingState.CANCELLED }

    /** 某场馆某天的空闲时段 */
    fun freeSlots(venueId: String, date: LocalDate, dayStart: Int = 8, dayEnd: Int = 22): List<Pair<Int, Int>> {
        // Only RESERVED bookings occupy time, and sorting by start lets one forward sweep find the
        // gaps.
        val taken = bookingList.filter {
            it.venueId == venueId && it.date == date && it.state == BookingState.RESERVED
        }.sortedBy { it.startHour }
        val free = mutableListOf<Pair<Int, Int>>()
        // Example: with dayStart 8 and bookings 9–11 and 10–12, gap 8–9 is found, the cursor goes
        // to 11 then 12, and the tail 12–22 is added; maxOf stops overlaps from moving the cursor
        // back.
        var cursor = dayStart
        for (b in taken) {
            if (b.startHour > cursor) free += cursor to b.startHour
            cursor = maxOf(cursor, b.endHour)
        }
        if (cursor < dayEnd) free += cursor to dayEnd
        return free
    }

    fun book(
        venueId: String,
        date: LocalDate,
        startHour: Int,
        endHour: Int,
        purpose: String = "",
        now: LocalDateTime = LocalDateTime.now(),
    ): BookingResult {
        // Checks run in this order and the first failure returns its message; nothing is stored on
        // failure.
        val venue = venue(venueId) ?: return BookingResult(false, "场馆不存在")
        if (!venue.requiresBooking) return BookingResult(false, "${venue.name} 为随到随用场，无需预约")
        if (endHour <= startHour) return BookingResult(false, "结束时间必须晚于开始时间")
        if (startHour < 0 || endHour > 24) return BookingResult(false, "预约时间需在 0 点至 24 点之间")

        // Conflicts count only RESERVED bookings of the same venue and date, so a cancelled slot
        // can be booked again.
        val conflict = bookingList.any {
            it.venueId == venueId && it.date == date && it.state == BookingState.RESERVED &&
                it.overlaps(startHour, endHour)
        }
        if (conflict) return BookingResult(false, "该时段已被预约")

        // Ids come from list size plus one; cancelled bookings stay in the list, so the size never
        // shrinks on cancel.
        val booking = VenueBooking(
            id = "booking-${bookingList.size + 1}",
            venueId = venueId,
            date = date,
            startHour = startHour,
            endHour = endHour,
            purpose = purpose,
            state = BookingState.RESERVED,
            createdAt = now,
        )
        bookingList += booking
        return BookingResult(true, "预约成功", booking)
    }

    fun cancelBooking(bookingId: String): Boolean {
        val idx = bookingList.indexOfFirst { it.id == bookingId }
        if (idx < 0) return false
        val b = bookingList[idx]
        if (b.state == BookingState.CANCELLED) return false
        // The record is replaced by a cancelled copy, not removed, keeping its index and id;
        // unknown or already cancelled ids return false.
        bookingList[idx] = b.copy(state = BookingState.CANCELLED)
        return true
    }

    // ---------- 打卡 ----------
    fun checkIn(
        venueId: String,
        date: LocalDate,
        minutes: Int,
        kind: String = "",
        now: LocalDateTime = LocalDateTime.now(),
    ): SportCheckIn {
        // Negative minutes are stored as 0, e.g. -5 becomes 0.
        val record = SportCheckIn(
            id = "checkin-${checkInList.size + 1}",
            venueId = venueId,
            date = date,
            minutes = minutes.coerceAtLeast(0),
            kind = kind,
            recordedAt = now,
        )
        checkInList += record
        return record
    }

    /** 打卡记录，最新在前 */
    fun checkIns(): List<SportCheckIn> = checkInList.sortedByDescending { it.recordedAt }

    /**
     * Counts only check-ins whose date falls in the given month, the current one by default.
     */
    fun monthlyMinutes(month: YearMonth = YearMonth.now()): Int =
        checkInList.filter { YearMonth.from(it.date) == month }.sumOf { it.minutes }

    /** 连续打卡天数（截至今天） */
    fun checkInStreak(today: LocalDate = LocalDate.now()): Int {
        // Several check-ins on one day count once; the walk goes back from today, so no check-in
        // today gives 0, and check-ins today and yesterday give 2.
        val days = checkInList.map { it.date }.toSet()
        var streak = 0
        var day = today
        while (day in days) {
            streak++
            day = day.minusDays(1)
        }
        return streak
    }

    /** 场馆累计时长排行 */
    fun venueRanking(): List<Pair<SportVenue, Int>> =
        checkInList
            .groupBy { it.venueId }
            .mapNotNull { (id, list) -> venue(id)?.let { it to list.sumOf { r -> r.minutes } } }
            .sortedByDescending { it.second }

    // ---------- 体测 ----------
    fun standards(): List<FitnessStandard> = standardList
    fun standardOf(item: FitnessItem): FitnessStandard? = standardList.firstOrNull { it.item == item }

    /**
     * Standards with no value in the map are skipped, and excellent is tested before qualified so
     * the higher level wins.
     */
    fun evaluate(values: Map<FitnessItem, Double>, male: Boolean = true): List<FitnessResult> =
        standardList.mapNotNull { standard ->
            val value = values[standard.item] ?: return@mapNotNull null
            val level = when {
                standard.isExcellent(standard.item, value, male) -> FitnessLevel.EXCELLENT
                standard.isQualified(standard.item, value, male) -> FitnessLevel.QUALIFIED
                else -> FitnessLevel.UNQUALIFIED
            }
            val qualified = if (male) standard.maleQualified else standard.femaleQualified
            val excellent = if (male) standard.maleExcellent else standard.femaleExcellent
            val upper = if (male) standard.maleUpper else standard.femaleUpper
            val op = if (standard.item.higherIsBetter) "≥" else "≤"
            // With an upper bound the label is a range, e.g. qualified 60.0 and upper 80.5 give 合格
            // 60~80.5; otherwise it shows the sign, plus the excellent threshold when one exists.
            val standardLabel = when {
                upper != null -> "合格 ${qualified.trimNumber()}~${upper.trimNumber()}"
                else -> buildString {
                    append("合格 $op${qualified.trimNumber()}")
                    if (excellent != null) append("，优秀 $op${excellent.trimNumber()}")
                }
            }
            FitnessResult(standard.item, value, level, standardLabel)
        }

    /**
     * totalMinutes is the current month's total from monthlyMinutes, not all check-ins.
     */
    fun snapshot() = SportSnapshot(
        venues = venueList,
        bookings = bookings(),
        checkIns = checkIns(),
        standards = standardList,
        totalMinutes = monthlyMinutes(),
    )
}

/**
 * Rounds to one decimal and drops a trailing .0, e.g. 12.0 gives 12 and 12.34 gives 12.3.
 */
private fun Double.trimNumber(): String {
    val s = "%.1f".format(this)
    return if (s.endsWith(".0")) s.dropLast(2) else s
}
