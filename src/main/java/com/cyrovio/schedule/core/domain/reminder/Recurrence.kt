package com.cyrovio.schedule.core.domain.reminder

import com.cyrovio.schedule.core.domain.WeekParity
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

private const val MAX_MONTH_BLOCKS = 240000L
private const val MAX_SEMESTER_WEEKS = 520
private const val MAX_WEEK_BLOCKS = 100000L

/** 节假日触发点顺延时向后探找空闲日的天数上限。 */
const val SHIFT_HORIZON_DAYS = 7

/** [HolidayPolicy] 的默认值。 */
val DEFAULT_HOLIDAY_POLICY: HolidayPolicy = HolidayPolicy.SKIP

/**
 * 从 [date] 次日起最多探找 [SHIFT_HORIZON_DAYS] 天，返回首个非节假日且不在 [used] 中的日期；
 * 找不到则返回 null。
 */
internal fun shiftedDay(date: LocalDate, calendar: HolidayCalendar, used: Set<LocalDate>): LocalDate? {
    // Probing starts the day after, so date itself is never returned; only days date+1 through
    // date+7 are checked.
    var day = date.plusDays(1)
    repeat(SHIFT_HORIZON_DAYS) {
        if (!calendar.isHoliday(day) && day !in used) return day
        day = day.plusDays(1)
    }
    return null
}

/*
 * The sealed hierarchy works out the days on which a recurring event falls, with day-level
 * LocalDate values only. Each subtype implements naturalBetween, which lists the raw rule days
 * inside a closed range and enforces anchor, until and count itself. isNaturalOccurrence reuses
 * that enumeration with a one-day range. occurrencesBetween puts a HolidayCalendar on top: it
 * keeps non-holiday days, shifts or drops holiday days by policy, then adds makeup-exception
 * target days. derivedAllowed bounds every added day by the range, anchor and until.
 */
/**
 * Recurrence — 事件的**周期性**。
 *
 * 周期是事件的一个可选属性，决定"**自然上**该在哪些天发生"；最终发生日由周期 × 节假日
 * 联动得到（[occurrencesBetween]）：落在假日的自然发生日按节假日政策处理，
 * 调课例外的目标日作为额外发生日并入。
 *
 * - [Daily]：从锚点日起每 N 天
 * - [Weekly]：每 N 周，在 [Weekly.daysOfWeek] 命中；为空 = 仅锚点星期
 * - [MonthlySameDay]：每 N 月的同一天
 * - [SemesterWeekParity]：学期内按周奇偶、锚点星期
 * - [None]：一次性，仅锚点当天（[anchor] 为 null 表示无锚，永不发生）
 *
 * 纯 JVM 值对象：零 Android 依赖。时间尺度为**日**（ISO 周一=1 … 周日=7），绝不含 Instant。
 *
 * 终止条件：[until]（含当天，缺省=永不）与 [count]（总次数上限，缺省=无限）
 * 二者缺省则无界；同时给出取先发生者。
 */
sealed class Recurrence {

    /** 锚点日（一次性重复=唯一当天；[None] 允许 null = 无锚，永不发生）。发生日不早于它。 */
    abstract val anchor: LocalDate?

    /** 重复截止日（含当天）；null=永不截止。 */
    abstract val until: LocalDate?

    /** 发生总次数上限；null=无限。 */
    abstract val count: Int?

    /**
     * 闭区间 [[from], [to]] 内本规则的**自然发生日**（未经节假日处理），升序。
     * 已超出 [count] 的实例不计入。
     */
    internal abstract fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate>

    /** [date] 是否为本规则的自然发生日（未经节假日处理；由区间枚举单源导出，不另起实现）。 */
    fun isNaturalOccurrence(date: LocalDate): Boolean =
        naturalBetween(date, date).isNotEmpty()

    /**
     * 闭区间 [[from], [to]] 内的**真实发生日**（已联动日历与例外），升序去重。
     *
     * 1) 枚举自然发生日；
     * 2) 落在假日的自然发生日：[policy] 为 [HolidayPolicy.SHIFT] 时取日历给出的补班目标日，
     *    没有则取顺延日；其他政策直接丢弃；
     * 3) 以本规则自然发生日为调课来源、目标日非假日的例外，补入其目标日。
     *
     * 2) 与 3) 派生的日子须在 [[from], [to]] 内，且不早于 [anchor]、不晚于 [until]。
     */
    fun occurrencesBetween(
        from: LocalDate,
        to: LocalDate,
        holidayCalendar: HolidayCalendar = HolidayCalendar.NONE,
        policy: HolidayPolicy = DEFAULT_HOLIDAY_POLICY,
    ): List<LocalDate> {
        // A reversed range yields nothing before any calendar lookup.
        if (to.isBefore(from)) return emptyList()
        // A set keeps the output free of duplicates when a shifted or makeup target equals a
        // natural day already present; insertion order does not matter because the result is
        // sorted at the end.
        val real = LinkedHashSet<LocalDate>()
        val naturals = naturalBetween(from, to)
        for (day in naturals) {
            if (!holidayCalendar.isHoliday(day)) {
                real.add(day)
                continue
            }
            // Under any policy other than SHIFT, a holiday day is dropped and nothing replaces it.
            if (policy == HolidayPolicy.SHIFT) {
                // 优先取日历给出的补班目标，否则顺延
                val target = holidayCalendar.makeupTargetFor(day)
                    ?: shiftedDay(day, holidayCalendar, real + naturals)
                // A null target adds nothing, and a target outside the range, before the anchor or
                // after until is lost even when the holiday day itself was in range.
                if (target != null && derivedAllowed(from, to, target)) real.add(target)
            }
        }
        // 调课：本规则的自然发生日被挪到非假日的目标日时，补入目标日
        for (exception in holidayCalendar.allExceptions()) {
            // Exceptions without a makeup source are ignored, and so are exceptions whose source
            // is their own date.
            val source = exception.makeupSource ?: continue
            if (exception.date == source) continue
            // A target that is itself a holiday is not added.
            if (holidayCalendar.isHoliday(exception.date)) continue
            // The source is tested on its own one-day range, so it may lie outside [from, to];
            // only the target must pass derivedAllowed. The source's holiday status is not checked
            // here.
            if (!isNaturalOccurrence(source)) continue
            if (derivedAllowed(from, to, exception.date)) real.add(exception.date)
        }
        // Sorting restores ascending order after shifted and makeup days were appended out of
        // order.
        return real.sorted()
    }

    /** 派生日是否在 [from, to] 内且不越出 anchor/until 两界。 */
    private fun derivedAllowed(from: LocalDate, to: LocalDate, date: LocalDate): Boolean =
        !date.isBefore(from) && !date.isAfter(to) &&
            (anchor == null || !date.isBefore(anchor)) &&
            (until == null || !date.isAfter(until))

    /** [count] 作为次数上限（负数按 0）；未设置时无限。 */
    protected fun countLimit(): Long = count?.toLong()?.coerceAtLeast(0) ?: Long.MAX_VALUE

    /**
     * 每 [interval] 天。[anchor] = 锚点日；[until] 含当天；[count] 含锚点实例在内。
     */
    data class Daily(
        override val anchor: LocalDate,
        val interval: Int = 1,
        override val until: LocalDate? = null,
        override val count: Int? = null,
    ) : Recurrence() {
        override fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
            if (to.isBefore(from)) return emptyList()
            val limit = countLimit()
            // A count of zero or less means the rule never fires.
            if (limit < 1) return emptyList()
            // An interval of zero or less is treated as one day.
            val step = interval.coerceAtLeast(1).toLong()
            val effFrom = if (from.isAfter(anchor)) from else anchor
            if (effFrom.isAfter(to)) return emptyList()
            // 已耗尽（until 之后）则空
            if (until != null && effFrom.isAfter(until)) return emptyList()

            // bound is the highest 1-based ordinal allowed by both count and until. With anchor
            // Jan 1, until Jan 10 and step 3, there are 9 days between them, floorDiv gives 3,
            // plus 1 gives 4: Jan 1, 4, 7 and 10.
            val bound = minOf(
                limit,
                if (until != null) {
                    // until 之前有多少个序号（含锚点）
                    Math.floorDiv(ChronoUnit.DAYS.between(anchor, until), step) + 1
                } else {
                    Long.MAX_VALUE
                },
            )
            if (bound < 1) return emptyList()

            // 起始序号：首个 anchor + (k-1)*step 不早于 effFrom 的序号
            var k = Math.floorDiv(ChronoUnit.DAYS.between(anchor, effFrom), step) + 1
            if (k < 1) k = 1
            // floorDiv picks the ordinal on or before effFrom, so step one further when that day
            // falls short. With anchor Jan 1, step 3 and from Jan 5, k becomes 2 (Jan 4), which is
            // before Jan 5, so k becomes 3 (Jan 7).
            if (anchor.plusDays((k - 1) * step).isBefore(effFrom)) k += 1
            if (k > bound) return emptyList()

            val out = ArrayList<LocalDate>()
            var i = k
            // Ordinals are computed arithmetically, so occurrences before from still use up count.
            while (i <= bound) {
                val d = anchor.plusDays((i - 1) * step)
                if (d.isAfter(to)) break
                out.add(d)
                i += 1
            }
            return out
        }
    }

    /**
     * 每 [interval] 周。[anchor] 所在周为第一个周期。
     *
     * [daysOfWeek] 中 1..7 以外的值忽略；为空（或全部非法）时仅锚点星期。
     * 早于 [anchor] 的命中日不计，也不占 [count] 名额；[until] 含当天。
     */
    data class Weekly(
        override val anchor: LocalDate,
        val daysOfWeek: Set<Int> = emptySet(),
        val interval: Int = 1,
        override val until: LocalDate? = null,
        override val count: Int? = null,
    ) : Recurrence() {
        /** 实际命中日集（ISO 序号，升序）；空 = 锚点当天。 */
        private val days: List<Int> = (daysOfWeek.ifEmpty { setOf(anchor.dayOfWeek.value) })
            .filter { it in 1..7 }.distinct().sorted().ifEmpty { listOf(anchor.dayOfWeek.value) }

        override fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
            if (to.isBefore(from)) return emptyList()
            val limit = countLimit()
            if (limit < 1) return emptyList()
            val step = interval.coerceAtLeast(1).toLong()

            // This is the Monday of the anchor's week, and cycles are counted from it in steps of
            // interval weeks.
            val anchorMonday = anchor.minusDays((anchor.dayOfWeek.value - 1).toLong())
            // 锚点周内早于锚点星期的命中日数（不占名额）
            val prefix = days.count { it < anchor.dayOfWeek.value }.toLong()
            // With days {1,3,5} and a Wednesday anchor, prefix is 1 and perCycle is 2: Wednesday
            // and Friday count in the first week.
            val perCycle = days.size.toLong() - prefix  // 锚点周内占名额的命中日数
            // This gives the cycle whose Monday is on or before from's week, floored to 0. With
            // step 2 and from's week 5 weeks after the anchor week, it is cycle 2, whose Monday is
            // 4 weeks after.
            val firstCycle = maxOf(Math.floorDiv(ChronoUnit.WEEKS.between(anchorMonday, from.minusDays((from.dayOfWeek.value - 1).toLong())), step), 0)

            val out = ArrayList<LocalDate>()
            var cycle = firstCycle
            var guard = 0
            // guard caps the loop at 100,000 cycles.
            while (guard < 100_000) {
                val monday = anchorMonday.plusWeeks(cycle * step)
                if (monday.isAfter(to)) break
                if (until != null && monday.isAfter(until)) break
                for (index in days.indices) {
                    val day = monday.plusDays(days[index].toLong() - 1)
                    // Hits earlier in the anchor week than the anchor get no ordinal.
                    if (day.isBefore(anchor)) continue
                    // 本命中日的序号（从 1 起）
                    val per = if (cycle == 0L) (index - prefix + 1) else (perCycle + (cycle - 1) * days.size + index + 1)
                    // Ordinals only grow from here, so the first one over the limit ends the whole
                    // enumeration.
                    if (per > limit) return out
                    if (day.isAfter(to)) break
                    if (until != null && day.isAfter(until)) return out
                    // Days before from keep their ordinal slot but are not emitted.
                    if (!day.isBefore(from)) out.add(day)
                }
                cycle += 1
                guard += 1
            }
            return out
        }
    }

    /** 每月同日：锚日的 day-of-month，每 [interval] 月一次；
     *  锚日 dom 大于该月天数则落月末。[anchor] = 首发月。 */
    data class MonthlySameDay(
        override val anchor: LocalDate,
        val interval: Int = 1,
        override val until: LocalDate? = null,
        override val count: Int? = null,
    ) : Recurrence() {
        override fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
            if (to.isBefore(from)) return emptyList()
            val limit = countLimit()
            if (limit < 1) return emptyList()
            val step = interval.coerceAtLeast(1).toLong()
            val anchorMonth = YearMonth.from(anchor)
            // k starts at the cycle containing from's month, rounded down and floored to 0.
            var k = maxOf(Math.floorDiv(ChronoUnit.MONTHS.between(anchorMonth, YearMonth.from(from)), step), 0)
            val out = ArrayList<LocalDate>()
            var guard = 0L
            while (guard++ < 240_000) {               // 迭代次数硬顶
                val month = anchorMonth.plusMonths(k * step)
                if (month.atDay(1).isAfter(to)) break
                // After the increment, k is the 1-based ordinal of the month just formed. With
                // count 3, the third month (k 2 to 3) is kept and the fourth (k 4) stops the loop.
                k += 1
                if (k > limit) break
                // The day-of-month is clamped per month but always from the anchor's own day. An
                // anchor of Jan 31 gives Feb 28 or 29, then Mar 31 again.
                val day = month.atDay(minOf(anchor.dayOfMonth, month.lengthOfMonth()))
                if (day.isBefore(anchor)) continue     // anchor 月中 anchor 日前
                // Months only move forward, so passing to or until ends the loop.
                if (day.isAfter(to) || (until != null && day.isAfter(until))) break
                if (!day.isBefore(from)) out.add(day)
            }
            return out
        }
    }

    /**
     * 学期周奇偶：[semesterStart] 所在周的周一为第 1 周，共 [totalWeeks] 周（限于 0..520），
     * 按 [parity] 取周，在每周与 [anchor] 同星期的那天发生。
     * 早于 [anchor] 的不计；[until] 含当天；[count] 为总次数上限。
     */
    data class SemesterWeekParity(
        override val anchor: LocalDate,
        val parity: WeekParity = WeekParity.ALL,
        val semesterStart: LocalDate = anchor,
        val totalWeeks: Int = 22,
        override val until: LocalDate? = null,
        override val count: Int? = null,
    ) : Recurrence() {
        override fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
            if (to.isBefore(from)) return emptyList()
            val limit = countLimit()
            if (limit < 1) return emptyList()
            // totalWeeks is clamped to 0..520, and zero weeks means no occurrences.
            val weeks = totalWeeks.coerceIn(0, MAX_SEMESTER_WEEKS)
            if (weeks < 1) return emptyList()

            // 学期起始日所在周的周一 = 第 1 周
            val monday1 = semesterStart.minusDays(((semesterStart.dayOfWeek.value + 6) % 7).toLong())
            val out = ArrayList<LocalDate>()
            var seen = 0L
            for (week in 1..weeks) {
                // Parity is judged by the semester week number, with week 1 odd, not by calendar
                // weeks.
                if (!matchesParity(week, parity)) continue
                // With semesterStart on a Wednesday whose Monday is Sep 1, week 3 begins Sep 15,
                // and a Thursday anchor adds 3 days, giving Sep 18.
                val day = monday1.plusWeeks(week - 1L).plusDays(anchor.dayOfWeek.value - 1L)
                if (day.isBefore(anchor)) continue
                // seen counts every matching day from the anchor on, including those before from,
                // so count runs from the anchor rather than from the range.
                seen += 1
                if (seen > limit || day.isAfter(to) || (until != null && day.isAfter(until))) break
                if (!day.isBefore(from)) out.add(day)
            }
            return out
        }

        private fun matchesParity(week: Int, parity: WeekParity): Boolean = when (parity) {
            WeekParity.ALL -> true
            WeekParity.ODD -> week % 2 == 1
            WeekParity.EVEN -> week % 2 == 0
        }

    }

    /** 无重复（一次性）：仅 [anchor] 当天；[anchor] 为 null → 无锚永不发生。 */
    data class None(
        override val anchor: LocalDate? = null,
        override val until: LocalDate? = null,
        override val count: Int? = null,
    ) : Recurrence() {
        override fun naturalBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
            // With no anchor there is never an occurrence.
            val a = anchor ?: return emptyList()
            // A count of zero or less suppresses the single occurrence.
            if (countLimit() < 1) return emptyList()
            if (a.isBefore(from) || a.isAfter(to)) return emptyList()
            // An until earlier than the anchor also suppresses it.
            if (until != null && a.isAfter(until)) return emptyList()
            return listOf(a)
        }
    }
}
