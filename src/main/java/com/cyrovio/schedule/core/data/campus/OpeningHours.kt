package com.cyrovio.schedule.core.data.campus

/**
 * Business hours for a service/facility, expressed as a list of open
 * [windows]; this type turns them into an [OpenStatus] at a given minute of day.
 */
data class OpeningHours(val windows: List<OpeningWindow> = emptyList()) {

    /** Total open minutes (0 when there are no windows). */
    val totalMinutes: Int get() = windows.sumOf { it.lengthMinutes }

    /** True when the windows add up to at least a whole day. */
    val allDay: Boolean get() = totalMinutes >= 24 * 60

    /**
     * Each window normalises the minute itself, so 1500 is read as 01:00.
     */
    fun isOpenAt(minuteOfDay: Int): Boolean = windows.any { it.contains(minuteOfDay) }

    /**
     * Open status at [minuteOfDay].
     *
     * - [OpenStatus.OPEN] — inside a window with more than [soonThresholdMinutes] left.
     * - [OpenStatus.CLOSING_SOON] — inside a window, closing within [soonThresholdMinutes].
     * - [OpenStatus.OPENS_LATER] — not open, but [nextOpenFrom] finds a later opening.
     * - [OpenStatus.CLOSED] — no windows, or nothing opens later.
     */
    fun statusAt(minuteOfDay: Int, soonThresholdMinutes: Int = 30): OpenStatus {
        if (windows.isEmpty()) return OpenStatus.CLOSED
        // Kotlin's % keeps the sign, so adding 1440 maps negatives into 0..1439: -30 becomes 1410
        // (23:30).
        val t = ((minuteOfDay % 1440) + 1440) % 1440
        if (isOpenAt(t)) {
            // Minutes left in the window we are currently inside.
            val currentWindow = windows.filter { it.contains(t) }
            // Never empty here, since isOpenAt just matched; with overlapping windows, the one
            // closing soonest decides.
            val remaining = currentWindow.map { w -> w.remainingMinutes(t) }.min()
            // Inclusive: with the default threshold, exactly 30 minutes left already counts as
            // closing soon.
            return if (remaining <= soonThresholdMinutes) OpenStatus.CLOSING_SOON else OpenStatus.OPEN
        }
        return if (nextOpenFrom(t) != null) OpenStatus.OPENS_LATER else OpenStatus.CLOSED
    }

    /**
     * The next time business opens after [minuteOfDay], as a minute-of-day,
     * or null if there is none.
     *
     * Day-time windows starting later are preferred (earliest start); failing
     * that, the start of the first overnight window is returned.
     */
    fun nextOpenFrom(minuteOfDay: Int): Int? {
        val t = ((minuteOfDay % 1440) + 1440) % 1440
        // Start of the nearest upcoming day-time window (does not wrap past midnight).
        val nextDayWindow = windows.filter { !it.overnight && it.startMinute > t }
            .minOfOrNull { it.startMinute }
        // Only starts strictly after t count; e.g. windows 08:00–11:00 and 17:00–21:00 give 1020
        // at 12:00.
        if (nextDayWindow != null) return nextDayWindow
        // Otherwise fall back to the first overnight window, if any.
        return windows.firstOrNull { it.overnight }?.startMinute
    }

    /**
     * Earliest start among day-time windows, or the earliest start of any window
     * when all are overnight; null when empty.
     */
    fun firstOpeningMinute(): Int? = windows.filter { !it.overnight }.minOfOrNull { it.startMinute }
        ?: windows.minOfOrNull { it.startMinute }

    /** Latest closing minute-of-day (overnight windows count as 24:00), or null when empty. */
    fun lastClosingMinute(): Int? = windows.maxOfOrNull { if (it.overnight) 24 * 60 else it.endMinute }
}
