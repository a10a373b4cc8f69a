package com.cyrovio.schedule.core.data.social

/**
 * 课表重叠分析引擎
 *
 * 纯计算：本类的全部职责是「给定我和同伴的课表，算出空档、共空档、共修课程与推荐时段」。
 *
 * 全部计算以「节次」为最小粒度（与 [PeriodConfig] 的时间线一致），周次过滤
 * 由 [ClassSlot.activeOn] 完成。
 */
class ScheduleOverlap(
    mySlots: List<ClassSlot>,
    peerSchedules: List<PeerSchedule>,
    val week: Int = 1,
    /** 时段尺子：决定每节课何时开始/为何称呼。 */
    val config: PeriodConfig = PeriodConfig(),
    /** 你自己的显示名，用于生成「和谁有空」的组合标签。 */
    val myName: String = "我",
) {
    /** 我的课程。全部已过滤为合法槽位。 */
    val mySlots: List<ClassSlot> = mySlots.map { it.sanitized() }.filter { it.valid }

    /** 同伴课表，去重（按 peerId）+ 槽位过滤。 */
    val peers: List<PeerSchedule> = peerSchedules
        .distinctBy { it.peerId }
        .map { it.copy(slots = it.slots.map { s -> s.sanitized() }.filter { s -> s.valid }) }

    /** 当前分析的周次（限定在 1..60）。 */
    val currentWeek: Int = week.coerceIn(1, 60)

    /**
     * Built from the deduplicated peers, so each id maps to one schedule, the first one given for
     * it. Methods that look up an unknown id return an empty list or set, 0, or null instead of
     * throwing.
     */
    private val peerIndex: Map<String, PeerSchedule> = peers.associateBy { it.peerId }

    // -------------------- 底层：节次占用 / 空闲位图 --------------------

    /**
     * 把一组课程槽位折叠成「指定星期、指定周上课的节次」集合。
     * 这是所有后续运算的原子：忙/闲、空档、共空档，都只是集合上的交集与补集。
     */
    fun busyPeriodsOn(slots: List<ClassSlot>, weekday: Int, weekNumber: Int = currentWeek): Set<Int> {
        // Sets collapse overlapping slots, so a period taught twice on the same day still counts
        // once.
        val busy = mutableSetOf<Int>()
        // Only slots active in the given week and on this weekday take part. The week defaults to
        // the clamped currentWeek, not the raw week argument.
        slots.filter { it.activeOn(weekNumber) && it.weekday == weekday }.forEach { slot ->
            if (slot.startPeriod <= slot.endPeriod) {
                // A slot whose start is after its end adds nothing. For example, a slot covering
                // periods 3..5 adds {3, 4, 5}.
                for (p in slot.startPeriod..slot.endPeriod) {
                    // Periods outside 1..safePeriods are dropped, so a slot running past the end
                    // of the day only fills the periods that exist.
                    if (p in 1..config.safePeriods) busy += p
                }
            }
        }
        return busy
    }

    /** 该课表在某天的空闲节次（1..配置里的有效节次数，减去忙碌节次）。 */
    fun freePeriodsOn(slots: List<ClassSlot>, weekday: Int, weekNumber: Int = currentWeek): Set<Int> {
        val busy = busyPeriodsOn(slots, weekday, weekNumber)
        // The complement within the day. With safePeriods = 12 and busy {3, 4, 5}, the free set is
        // {1, 2, 6..12}, which is 9 periods.
        return (1..config.safePeriods).filter { it !in busy }.toSet()
    }

    /** 把一组空闲节次拆成「连续空档段」并打上品质标签与时间标签。 */
    fun windowsFromPeriods(
        weekday: Int,
        freePeriods: Set<Int>,
        minPeriods: Int = 1,
    ): List<FreeWindow> {
        // The scan below assumes ascending order with no gaps caused by out-of-range values, so
        // filtering and sorting must come first.
        val sorted = freePeriods.filter { it in 1..config.safePeriods }.sorted()
        if (sorted.isEmpty()) return emptyList()
        val result = mutableListOf<FreeWindow>()
        var segStart = sorted.first()
        var prev = segStart
        // Emits one window for the run start..end. Runs shorter than minPeriods are discarded, and
        // a minPeriods of 0 or less is treated as 1.
        fun flush(start: Int, end: Int) {
            val periods = end - start + 1
            if (periods < minPeriods.coerceAtLeast(1)) return
            val quality = qualityOf(start, end)
            result += FreeWindow(
                weekday = weekday,
                startPeriod = start,
                endPeriod = end,
                periods = periods,
                minutes = config.minutesFor(periods),
                timeLabel = config.periodRangeLabel(start, end),
                quality = quality,
                dayLabel = dayLabel(weekday),
            )
        }
        // Walks the sorted periods and extends the current run while each period follows the
        // previous one. For {1, 2, 6, 7, 8}: 2 extends the run, 6 breaks it and flushes 1..2, and
        // 7 and 8 extend the new run.
        for (p in sorted.drop(1)) {
            if (p == prev + 1) {
                prev = p
            } else {
                flush(segStart, prev)
                segStart = p
                prev = p
            }
        }
        // The final run is only emitted here. Without this call the last window of each day, such
        // as 6..8 above, would be lost.
        flush(segStart, prev)
        return result
    }

    /** 计算任一课表在「星期（1..[PeriodConfig.daysPerWeek]）× 节次」上的全部空档。 */
    fun freeWindowsOf(
        slots: List<ClassSlot>,
        weekNumber: Int = currentWeek,
        minPeriods: Int = 1,
    ): List<FreeWindow> {
        val out = mutableListOf<FreeWindow>()
        // Whatever daysPerWeek holds, days are clamped to 1..7. Results come out ordered by day,
        // then by start period.
        for (day in 1..config.daysPerWeek.coerceIn(1, 7)) {
            out += windowsFromPeriods(day, freePeriodsOn(slots, day, weekNumber), minPeriods)
        }
        return out
    }

    // -------------------- 我自己 --------------------

    /** 我的全部空档（本周）。 */
    val myFreeWindows: List<FreeWindow> get() = freeWindowsOf(mySlots)

    // -------------------- 两人对照：可共用空档 --------------------

    /** 我和某个同伴在指定星期的共同空闲节次。 */
    fun commonPeriodsWith(peerId: String, weekday: Int): Set<Int> {
        // Both free sets use currentWeek, so a peer's slots are judged by the same week as mine.
        val peer = peerIndex[peerId] ?: return emptySet()
        val mine = freePeriodsOn(mySlots, weekday)
        val theirs = freePeriodsOn(peer.slots, weekday)
        return mine intersect theirs
    }

    /** 我和某个同伴的「全部共同空档」（跨全周）。 */
    fun commonWindowsWith(peerId: String, minPeriods: Int = 1): List<CommonWindow> {
        // An unknown peer gives an empty list. Windows stay in day order, unsorted, and each is
        // scored as periods × 10 plus its quality bonus, so a 3-period window scores 30 + bonus.
        val peer = peerIndex[peerId] ?: return emptyList()
        val out = mutableListOf<CommonWindow>()
        for (day in 1..config.daysPerWeek.coerceIn(1, 7)) {
            val common = commonPeriodsWith(peerId, day)
            // There are two participants, me first, and a single peerId.
            windowsFromPeriods(day, common, minPeriods).forEach { w ->
                out += CommonWindow(
                    weekday = day,
                    startPeriod = w.startPeriod,
                    endPeriod = w.endPeriod,
                    periods = w.periods,
                    minutes = w.minutes,
                    participants = listOfNotNull(myDisplayName(), peer.displayName),
                    peerIds = listOf(peer.peerId),
                    quality = w.quality,
                    score = w.periods * 10 + w.quality.bonus,
                    timeLabel = w.timeLabel,
                    dayLabel = w.dayLabel,
                )
            }
        }
        return out
    }

    /**
     * 群体共空档：把我和所有给定同伴（多方）的空档做逐日交集。
     * 默认使用全部同伴，即「我和所有人都能碰头」的时段。
     * 改用 [requireAll] = false 即变成逐日并集：任意一方有空的节次都计入。
     */
    fun commonWindows(
        participantIds: List<String> = peers.map { it.peerId },
        minPeriods: Int = 1,
        requireAll: Boolean = true,
    ): List<CommonWindow> {
        val selected = participantIds.mapNotNull { peerIndex[it] }.distinctBy { it.peerId }
        if (selected.isEmpty()) return emptyList()
        val out = mutableListOf<CommonWindow>()
        for (day in 1..config.daysPerWeek.coerceIn(1, 7)) {
            var pool = freePeriodsOn(mySlots, day)
            val others = selected.map { freePeriodsOn(it.slots, day) }
            pool = if (requireAll) {
                others.fold(pool) { acc, free -> acc intersect free }
            } else {
                others.fold(pool) { acc, free -> acc union free }
            }
            windowsFromPeriods(day, pool, minPeriods).forEach { w ->
                val names = listOf(myDisplayName()) + selected.map { it.displayName }
                // A peer whose display name equals mine collapses into my entry here, while
                // peerIds still lists every selected peer.
                val participants = names.distinct()
                val peerIds = selected.map { it.peerId }
                // 共同参与者越多，给分越高。
                val score = w.periods * 10 + w.quality.bonus + selected.size * 3
                out += CommonWindow(
                    weekday = day,
                    startPeriod = w.startPeriod,
                    endPeriod = w.endPeriod,
                    periods = w.periods,
                    minutes = w.minutes,
                    participants = participants,
                    peerIds = peerIds,
                    quality = w.quality,
                    score = score,
                    timeLabel = w.timeLabel,
                    dayLabel = w.dayLabel,
                )
            }
        }
        // Highest score first, with ties going to the earlier day and then the earlier start
        // period. summary treats the first entry as the best window.
        return out.sortedWith(
            compareByDescending<CommonWindow> { it.score }
                .thenBy { it.weekday }
                .thenBy { it.startPeriod },
        )
    }

    // -------------------- 同课：共同修课发现 --------------------

    /** 我和某个同伴共修的课程名单（按课名去重，大小写不敏感）。 */
    fun coursesWith(peerId: String): List<String> {
        val peer = peerIndex[peerId] ?: return emptyList()
        // Names are matched after trimming and case-folding. The returned text uses the peer's
        // trimmed spelling, keeps the first spelling seen for each folded name, and sorts by plain
        // String order, which is case-sensitive.
        val mine = mySlots.map { it.courseName.trim().lowercase() }.toSet()
        return peer.slots
            .map { it.courseName.trim() }
            .filter { it.lowercase() in mine }
            .distinctBy { it.lowercase() }
            .sorted()
    }

    /** 所有同伴的「与我共修课程」并集。 */
    fun allSharedCourses(): List<String> =
        peers.flatMap { coursesWith(it.peerId) }.distinctBy { it.lowercase() }.sorted()

    // -------------------- 重叠密度 --------------------

    /** 我和某个同伴共同忙碌（重合）的课时节数。 */
    fun overlapPeriodsWith(peerId: String): Int {
        // Unknown peers give 0.
        val peer = peerIndex[peerId] ?: return 0
        var total = 0
        for (day in 1..config.daysPerWeek.coerceIn(1, 7)) {
            val mine = busyPeriodsOn(mySlots, day)
            val theirs = busyPeriodsOn(peer.slots, day)
            // Counts periods where both of us have class, summed over the clamped days of the
            // current week.
            total += (mine intersect theirs).size
        }
        return total
    }

    // -------------------- 汇总 --------------------

    /** 每一天的负载概览：上了几节课、空几节、有哪些空档、上哪些课。 */
    fun dayLoads(): List<DayLoad> {
        // Free periods and windows here use a minimum window length of 1.
        return (1..config.daysPerWeek.coerceIn(1, 7)).map { day ->
            val busy = busyPeriodsOn(mySlots, day)
            val free = (1..config.safePeriods).filter { it !in busy }
            val windows = windowsFromPeriods(day, free.toSet())
            // busyCourses lists names of my active slots that day even when their periods fall
            // outside 1..safePeriods. Such slots add nothing to busyPeriods.
            DayLoad(
                weekday = day,
                dayLabel = dayLabel(day),
                busyPeriods = busy.size,
                freePeriods = free.size,
                freeWindows = windows,
                busyCourses = mySlots
                    .filter { it.activeOn(currentWeek) && it.weekday == day }
                    .map { it.courseName }
                    .distinct(),
            )
        }
    }

    /** 我整周总课时（节次）。 */
    fun weeklyBusyPeriods(): Int = (1..config.daysPerWeek.coerceIn(1, 7))
        .sumOf { busyPeriodsOn(mySlots, it).size }

    /** 我整周总空档分钟数（≥1 节的所有空档）。 */
    fun weeklyFreeMinutes(): Int = (1..config.daysPerWeek.coerceIn(1, 7))
        .sumOf { day ->
            windowsFromPeriods(day, freePeriodsOn(mySlots, day)).sumOf { it.minutes }
        }

    /** 本周与指定槽位时段冲突的同伴显示名。 */
    fun conflictsOf(slot: ClassSlot): List<String> {
        // A slot inactive this week conflicts with no one. A peer with several overlapping slots
        // appears once, but two peers with the same display name both appear.
        if (!slot.activeOn(currentWeek)) return emptyList()
        return peers.filter { peer ->
            peer.slots.any { it.overlapsOnWeek(slot, currentWeek) }
        }.map { it.displayName }
    }

    // -------------------- 最佳面基时机算法（推荐引擎） --------------------

    /**
     * 推荐最佳面基时段（节次级颗粒度）。
     *
     * 算法：
     * 1. 取我和选定同伴的【共同空档】（逐日交集，[commonWindows]）。
     * 2. 把每个合格空档切成连续 [durationPeriods] 节的候选段，逐个起点枚举。
     * 3. 给每个候选打分：空档余量、时段品质、参与人数，以及当天我的课是否
     *    在 [preferredLocation] 附近。按 (星期, 起始节) 去重后返回得分最高的 [limit] 个。
     */
    fun bestStudyWindows(
        durationPeriods: Int = 2,
        participantIds: List<String> = peers.map { it.peerId },
        limit: Int = 5,
        preferredLocation: String = "",
    ): List<StudyPlan> {
        // Windows are requested with minPeriods = duration, so each base window can hold at least
        // one candidate and lastStart is never below its startPeriod.
        val duration = durationPeriods.coerceAtLeast(1)
        val base = commonWindows(participantIds, minPeriods = duration, requireAll = true)
        val plans = mutableListOf<StudyPlan>()
        base.forEach { window ->
            val lastStart = window.endPeriod - duration + 1
            // Every start that fits is tried. For a window covering 3..6 with duration 2, the
            // starts are 3, 4 and 5.
            for (start in window.startPeriod..lastStart) {
                val end = start + duration - 1
                val location = preferredLocation.ifBlank { "图书馆" }
                val quality = qualityOf(start, end)
                // The score adds up layers. The window score already includes the whole window's
                // quality bonus, and for these windows 3 per peer; on top come the candidate's own
                // quality bonus and another 3 per peer.
                var score = window.score + quality.bonus + window.peerIds.size * 3
                val tags = mutableListOf<String>()
                // Spare periods add 2 each, and this bonus is the same for every candidate in the
                // window. For a 4-period window with duration 2, that is 4 points.
                if (window.periods > duration) {
                    score += (window.periods - duration) * 2
                    tags += "前后还有余量"
                }
                if (quality == WindowQuality.PRIME) tags += "黄金时段"
                if (quality == WindowQuality.EARLY) tags += "早八，人少安静"
                // The count is the peers plus me, and this tag only appears for two or more peers.
                if (window.peerIds.size >= 2) tags += "${window.peerIds.size + 1} 人可约"
                // The bonus applies when any of my active slots that weekday has a location
                // containing the text, ignoring case, whatever periods that slot covers.
                if (preferredLocation.isNotBlank() &&
                    mySlots.any {
                        it.activeOn(currentWeek) && it.weekday == window.weekday &&
                            it.location.contains(preferredLocation, ignoreCase = true)
                    }
                ) {
                    score += 6
                    tags += "靠近 $preferredLocation"
                }
                if (tags.isEmpty()) tags += "连续 ${duration} 节无课"
                // This removes my display name, so a peer who shares it is also left out of the
                // names, though not out of participantIds.
                val attendees = window.participants.filter { it != myDisplayName() }
                plans += StudyPlan(
                    weekday = window.weekday,
                    dayLabel = window.dayLabel,
                    startPeriod = start,
                    endPeriod = end,
                    minutes = config.minutesFor(duration),
                    participantIds = window.peerIds,
                    participantNames = attendees,
                    location = location,
                    score = score,
                    reasons = tags.take(3),
                    timeLabel = config.periodRangeLabel(start, end),
                )
            }
        }
        // After sorting, distinctBy keeps the highest-scoring plan for each (weekday, start). A
        // negative limit yields an empty list.
        return plans
            .sortedWith(
                compareByDescending<StudyPlan> { it.score }
                    .thenBy { it.weekday }
                    .thenBy { it.startPeriod },
            )
            .distinctBy { it.weekday to it.startPeriod }
            .take(limit.coerceAtLeast(0))
    }

    /**
     * 换一种入口：传时长（分钟），返回 Top-N 面基时机。
     * 由 [PeriodConfig.periodsFor] 把分钟折算成连续节数。
     */
    fun recommendStudyPlans(
        participantIds: List<String> = peers.map { it.peerId },
        durationMinutes: Int = 90,
        limit: Int = 3,
        preferredLocation: String = "",
    ): List<StudyPlan> =
        bestStudyWindows(config.periodsFor(durationMinutes), participantIds, limit, preferredLocation)

    // -------------------- 同伴吻合度 --------------------

    /**
     * 与指定同伴的整体吻合度。[PeerOverlap.score] = 共修课程数 × 20
     * + 共同空档数 × 6 + 共同空档总分钟 / 30。同伴不存在时返回 null。
     */
    fun peerOverlap(peerId: String): PeerOverlap? {
        // Worked example: 2 shared courses and 3 windows totalling 200 minutes give 40 + 18 +
        // 200/30, where integer division makes the last term 6, for a score of 64.
        val peer = peerIndex[peerId] ?: return null
        val windows = commonWindowsWith(peerId)
        val courses = coursesWith(peerId)
        val totalMinutes = windows.sumOf { it.minutes }
        val score = courses.size * 20 + windows.size * 6 + totalMinutes / 30
        return PeerOverlap(
            peerId = peer.peerId,
            peerName = peer.displayName,
            sharedCourses = courses,
            commonWindows = windows,
            commonMinutes = totalMinutes,
            score = score,
            masked = peer.anonymous,
        )
    }

    /** 与所有同伴各自的吻合度，按得分降序、peerId 升序排列。 */
    fun peerOverlaps(): List<PeerOverlap> = peers.mapNotNull { peerOverlap(it.peerId) }
        .sortedWith(compareByDescending<PeerOverlap> { it.score }.thenBy { it.peerId })

    /** 返回吻合度最好的那个同伴 id；没有同伴时返回 null。 */
    fun bestPeerId(): String? = peerOverlaps().firstOrNull()?.peerId

    /**
     * 与某个同伴的「互闲率」（0..100）：双方空闲节次中，能凑到同一时段的比例。
     * 算法：sum(双方都闲的节次) / sum(min(双方各自空闲节次)) × 100。
     */
    fun mutualFreeRate(peerId: String): Int {
        // Unknown peers give 0. Only the clamped days of the current week are counted.
        val peer = peerIndex[peerId] ?: return 0
        val days = config.daysPerWeek.coerceIn(1, 7)
        var mutual = 0
        var denom = 0
        for (day in 1..days) {
            val mine = freePeriodsOn(mySlots, day).size
            val theirs = freePeriodsOn(peer.slots, day).size
            mutual += commonPeriodsWith(peerId, day).size
            denom += minOf(mine, theirs)
        }
        // Integer division truncates. With no free periods on either side, the denominator is 0
        // and the result is 0, not a division error.
        return if (denom == 0) 0 else (mutual * 100 / denom).coerceIn(0, 100)
    }

    /** 一页看完整周重叠全貌。 */
    fun summary(): OverlapSummary {
        val common = commonWindows()
        val courses = allSharedCourses()
        val bestWindow = common.firstOrNull()
        return OverlapSummary(
            peerCount = peers.size,
            sharedCourseCount = courses.size,
            commonWindowCount = common.size,
            totalCommonMinutes = common.sumOf { it.minutes },
            bestDayLabel = bestWindow?.dayLabel,
            bestWindowLabel = bestWindow?.let { "${it.dayLabel} ${it.timeLabel}" },
            averageCommonMinutes = if (peers.isEmpty()) 0
            else common.sumOf { it.minutes } / peers.size,
        )
    }

    // -------------------- 内部工具 --------------------

    private fun myDisplayName(): String = myName.ifBlank { "我" }

    /** 根据起止节次推断窗口品质。 */
    private fun qualityOf(startPeriod: Int, endPeriod: Int): WindowQuality {
        // The order of the checks matters. Any window starting at period 1 or 2 is EARLY however
        // long it is, and any window starting at 11 or later is LATE. For example, 3..4 is PRIME,
        // while 3..3 and 9..11 are GOOD.
        val length = endPeriod - startPeriod + 1
        return when {
            startPeriod <= 2 -> WindowQuality.EARLY
            startPeriod >= 11 -> WindowQuality.LATE
            length >= 2 && startPeriod >= 3 && endPeriod <= 10 -> WindowQuality.PRIME
            else -> WindowQuality.GOOD
        }
    }

    /**
     * Any value other than 1..6, including out-of-range numbers, gets the Sunday label.
     */
    private fun dayLabel(weekday: Int): String = when (weekday) {
        1 -> "周一"
        2 -> "周二"
        3 -> "周三"
        4 -> "周四"
        5 -> "周五"
        6 -> "周六"
        else -> "周日"
    }
}
