package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

class BuddyMatcher(
    profiles: List<BuddyProfile>,
    val me: BuddyProfile,
    val now: LocalDateTime,
    val preference: BuddyPreference = BuddyPreference(),
    history: List<MatchHistory> = emptyList(),
    val policy: CooldownPolicy = CooldownPolicy()
    ,
    val blockedIds: Set<String> = emptySet(),
    val week: Int = 1
) {
    val profiles: List<BuddyProfile> = profiles.distinctBy { it.userId }.filter { it.userId != me.userId }
    val history: List<MatchHistory> = history.distinctBy { it.peerId }
    private val historyIndex = this.history.associateBy { it.peerId }

    fun profileById(id: String): BuddyProfile? = profiles.firstOrNull { it.userId == id }
    fun historyFor(peerId: String): MatchHistory? = historyIndex[peerId]
    fun stateOf(peerId: String): MatchState? = historyIndex[peerId]?.state

    // Cooldown grows with each decline beyond the first, capped at the policy maximum.
    fun cooldownUntil(peerId: String): LocalDateTime? {
        val h = historyIndex[peerId] ?: return null
        if (h.state != MatchState.DECLINED && h.state != MatchState.WITHDRAWN) return null
        val extra = policy.extraHoursPerDecline * (h.declines - 1).coerceAtLeast(0)
        val totalHours = (policy.baseHours + extra).coerceAtMost(policy.maxHours)
        val until = h.lastActionAt.plusHours(totalHours.toLong())
        return if (until.isAfter(now)) until else null
    }
    fun isCooling(peerId: String): Boolean = cooldownUntil(peerId) != null

    fun coolingCandidates(): List<MatchCandidate> =
        profiles.mapNotNull { p ->
            val until = cooldownUntil(p.userId) ?: return@mapNotNull null
            candidate(p, includeCooling = true)?.copy(coolingUntil = until)
        }.sortedBy { it.coolingUntil }

    fun dailyRequestCount(): Int =
        history.count { it.lastActionAt.toLocalDate() == now.toLocalDate() && (it.state == MatchState.REQUESTED || it.state == MatchState.MATCHED) }

    fun dailyRemaining(): Int = (policy.dailyRequestLimit - dailyRequestCount()).coerceAtLeast(0)

    private fun sharedCourses(profile: BuddyProfile): List<String> {
        val mine = me.courses.map { it.trim().lowercase() }.toSet()
        return profile.courses
            .filter { it.trim().lowercase() in mine }
            .distinctBy { it.trim().lowercase() }
            .sorted()
    }

    private fun activeHours(profile: BuddyProfile): Set<Int> {
        val start = profile.activeStartHour
        val end = profile.activeEndHour
        if (end <= start) return emptySet()
        return (start until end).map { it % 24 }.filter { it in 0..23 }.toSet()
    }
    fun activeOverlapHours(profile: BuddyProfile): Int = activeHours(me).intersect(activeHours(profile)).size

    private fun schedule(profile: BuddyProfile): ScheduleOverlap = ScheduleOverlap(
        mySlots = me.slots,
        peerSchedules = listOf(PeerSchedule(peerId = profile.userId, peerName = profile.name, slots = profile.slots)),
        week = week,
        myName = me.name
    )

    fun sharedFreeMinutes(profile: BuddyProfile): Int =
        schedule(profile).commonWindowsWith(profile.userId).sumOf { it.minutes }

    private fun passesPreference(profile: BuddyProfile, shared: List<String>): Boolean {
        if (profile.userId in blockedIds) return false
        if (preference.sameMajor && !profile.major.equals(me.major, ignoreCase = true)) return false
        if (preference.sameGrade && profile.grade != me.grade) return false
        if (preference.styles.isNotEmpty() && profile.style !in preference.styles) return false
        if (preference.allowSameStyleOnly && profile.style != me.style) return false
        if (shared.size < preference.minSharedCourses.coerceAtLeast(0)) return false
        if (preference.goals.isNotEmpty() && profile.goals.none { it in preference.goals }) return false
        if (preference.minFocusMinutes > 0 && profile.focusMinutes < preference.minFocusMinutes) return false
        if (preference.preferredPlace.isNotBlank() && profile.preferredPlaces.none { it.contains(preference.preferredPlace, ignoreCase = true) }) return false
        if (preference.requireRecentDays > 0) {
            val last = profile.lastActiveAt ?: return false
            if (java.time.temporal.ChronoUnit.DAYS.between(last, now) > preference.requireRecentDays) return false
        }
        return true
    }

    fun compatibility(profile: BuddyProfile): BuddyCompatibility {
        val shared = sharedCourses(profile)
        val freeMins = sharedFreeMinutes(profile)
        val activeOverlap = activeOverlapHours(profile)
        val sharedGoals = profile.goals.filter { it in me.goals }
        val sharedTags = profile.tags.filter { tag -> me.tags.any { it.equals(tag, ignoreCase = true) } }

        val courseScore = (shared.size * 15).coerceAtMost(30)
        val styleScore = when {
            profile.style == me.style -> 15
            me.style == StudyStyle.FLEXIBLE || profile.style == StudyStyle.FLEXIBLE -> 9
            else -> 2
        }
        val freeScore = (freeMins / 30).coerceIn(0, 15)
        val goalScore = (sharedGoals.size * 6).coerceAtMost(12)
        val tagScore = (sharedTags.size * 3).coerceAtMost(8)
        val identityScore = (if (profile.major.equals(me.major, ignoreCase = true)) 6 else 0) +
            (if (profile.grade == me.grade) 4 else 0)
        val styleFit = (5 - kotlin.math.abs(profile.focusMinutes - me.focusMinutes) / 30).coerceIn(0, 5)
        val placeScore = when {
            preference.preferredPlace.isNotBlank() && profile.preferredPlaces.any { it.contains(preference.preferredPlace, true) } -> 4
            profile.preferredPlaces.any { it in me.preferredPlaces } -> 2
            else -> 0
        }
        val reliability = profile.responseRate / 35
        val score = (courseScore + styleScore + freeScore + goalScore + tagScore + identityScore + styleFit + placeScore + reliability).coerceIn(0, 100)

        val reasons = mutableListOf<String>()
        if (shared.isNotEmpty()) reasons += "共同课程 ${shared.size} 门：${shared.take(2).joinToString("、")}"
        if (styleScore >= 9) reasons += "作息相近（${profile.style.label}）"
        if (freeMins >= 90) reasons += "本周共同空闲 ${freeMins / 60} 小时+"
        if (sharedGoals.isNotEmpty()) reasons += "目标一致：${sharedGoals.joinToString("、") { it.label }}"
        if (sharedTags.isNotEmpty()) reasons += "共同兴趣：${sharedTags.take(2).joinToString("、")}"
        if (profile.major.equals(me.major, ignoreCase = true)) reasons += "同专业"
        if (activeOverlap >= 4) reasons += "活跃时段重叠 ${activeOverlap} 小时"
        if (profile.focusMinutes >= 90) reasons += "单次专注 ${profile.focusMinutes} 分钟"
        if (reasons.size < 3 && profile.responseRate >= 90) reasons += "回复积极"
        return BuddyCompatibility(score, shared, styleScore, freeScore, goalScore, tagScore, activeOverlap, freeMins, reasons.take(4))
    }

    fun displayNameFor(profile: BuddyProfile): String = when {
        profile.userId == me.userId -> me.name
        !profile.anonymousUntilMatch -> profile.name
        stateOf(profile.userId) == MatchState.MATCHED -> profile.name
        else -> SocialAnonymizer.alias(me.userId, profile.userId, "buddy", "搭子")
    }

    fun candidate(profile: BuddyProfile, includeCooling: Boolean = false): MatchCandidate? {
        val shared = sharedCourses(profile)
        if (!passesPreference(profile, shared)) return null
        if (profile.userId in blockedIds) return null
        val state = stateOf(profile.userId)
        if (state == MatchState.MATCHED) return null
        if (!includeCooling && state == MatchState.DECLINED && isCooling(profile.userId)) return null
        if (!includeCooling && state == MatchState.WITHDRAWN && isCooling(profile.userId)) return null
        if (!includeCooling && (state == MatchState.REQUESTED)) return null
        val comp = compatibility(profile)
        val anonymous = profile.anonymousUntilMatch && state != MatchState.MATCHED
        return MatchCandidate(
            profileId = profile.userId, displayName = displayNameFor(profile), masked = anonymous,
            score = comp.score, reasons = comp.reasons, sharedCourses = comp.sharedCourses,
            sharedFreeMinutes = comp.sharedFreeMinutes, styleLabel = profile.style.label,
            activeLabel = profile.activeLabel, goals = profile.goals.map { it.label }.sorted(),
            tags = profile.tags, intro = profile.intro, responseRate = profile.responseRate,
            requested = state == MatchState.REQUESTED, coolingUntil = cooldownUntil(profile.userId)
        )
    }

    fun batch(limit: Int = preference.maxCandidates): MatchBatch {
        val eligiblePool = profiles.filter { passesPreference(it, sharedCourses(it)) && it.userId !in blockedIds }
        val cooling = eligiblePool.count { isCooling(it.userId) }
        val list = eligiblePool.asSequence()
            .filter { it.userId !in blockedIds }
            .filter { stateOf(it.userId) != MatchState.MATCHED }
            .filter { !isCooling(it.userId) }
            .filter { stateOf(it.userId) != MatchState.REQUESTED }
            .mapNotNull { candidate(it) }
            .sortedWith(compareByDescending<MatchCandidate> { it.score }.thenByDescending { it.responseRate }.thenBy { it.profileId })
            .take(limit.coerceAtLeast(0)).toList()
        return MatchBatch(list, now, eligiblePool.size, profiles.size - eligiblePool.size, cooling, dailyRemaining())
    }

    fun candidates(limit: Int = preference.maxCandidates): List<MatchCandidate> = batch(limit).candidates

    fun request(peerId: String): BuddyMutation {
        val profile = profileById(peerId) ?: return BuddyMutation(this, false, "对方不在可匹配范围")
        if (peerId in blockedIds) return BuddyMutation(this, false, "已屏蔽该同学")
        when {
            stateOf(peerId) == MatchState.MATCHED -> return BuddyMutation(this, false, "你们已经匹配")
            stateOf(peerId) == MatchState.REQUESTED -> return BuddyMutation(this, false, "已经申请过了")
            isCooling(peerId) -> {
                val h = java.time.temporal.ChronoUnit.HOURS.between(now, cooldownUntil(peerId)).coerceAtLeast(1)
                return BuddyMutation(this, false, "冷却中，约 ${h} 小时后可再申请")
            }
            dailyRemaining() <= 0 -> return BuddyMutation(this, false, "今日申请次数已用完")
            !passesPreference(profile, sharedCourses(profile)) -> return BuddyMutation(this, false, "不符合你的匹配偏好")
        }
        val candidate = candidate(profile) ?: return BuddyMutation(this, false, "当前不可申请")
        val record = MatchHistory(peerId, MatchState.REQUESTED, now, historyFor(peerId)?.declines ?: 0)
        val next = copyWithHistory((history.filter { it.peerId != peerId } + record))
        return BuddyMutation(next, true, "申请已发出", peerId, candidate)
    }

    fun accept(peerId: String): BuddyMutation {
        val profile = profileById(peerId) ?: return BuddyMutation(this, false, "对方不在可匹配范围")
        when (stateOf(peerId)) {
            MatchState.MATCHED -> return BuddyMutation(this, false, "已经匹配")
            MatchState.REQUESTED -> Unit
            else -> return BuddyMutation(this, false, "对方还没有申请或申请已失效")
        }
        val record = MatchHistory(peerId, MatchState.MATCHED, now, historyFor(peerId)?.declines ?: 0, now)
        val next = copyWithHistory(history.filter { it.peerId != peerId } + record)
        val matched = next.candidate(profile, includeCooling = true)
        return BuddyMutation(next, true, "已匹配，可以查看联系方式了", peerId, matched)
    }

    fun decline(peerId: String): BuddyMutation {
        val profile = profileById(peerId) ?: return BuddyMutation(this, false, "对方不在可匹配范围")
        if (stateOf(peerId) == MatchState.MATCHED) return BuddyMutation(this, false, "已匹配，请先解除")
        val declines = (historyFor(peerId)?.declines ?: 0) + 1
        val record = MatchHistory(peerId, MatchState.DECLINED, now, declines)
        val next = copyWithHistory(history.filter { it.peerId != peerId } + record)
        val until = next.cooldownUntil(peerId)
        val hours = if (until == null) policy.baseHours else java.time.temporal.ChronoUnit.HOURS.between(now, until).coerceAtLeast(1)
        return BuddyMutation(next, true, "已拒绝，${displayNameFor(profile)} 进入 ${hours} 小时冷却", peerId)
    }

    fun withdraw(peerId: String): BuddyMutation {
        if (stateOf(peerId) != MatchState.REQUESTED) return BuddyMutation(this, false, "没有待处理的申请")
        val record = MatchHistory(peerId, MatchState.WITHDRAWN, now, historyFor(peerId)?.declines ?: 0)
        val next = copyWithHistory(history.filter { it.peerId != peerId } + record)
        return BuddyMutation(next, true, "已撤回申请", peerId)
    }

    fun block(peerId: String): BuddyMatcher = BuddyMatcher(profiles, me, now, preference, history, policy, blockedIds + peerId, week)

    fun withPreference(next: BuddyPreference): BuddyMatcher = BuddyMatcher(profiles, me, now, next, history, policy, blockedIds, week)

    private fun copyWithHistory(next: List<MatchHistory>): BuddyMatcher =
        BuddyMatcher(profiles, me, now, preference, next, policy, blockedIds, week)

    fun matchedProfiles(): List<BuddyProfile> = history.filter { it.state == MatchState.MATCHED }.mapNotNull { profileById(it.peerId) }
    fun matchedNames(): List<String> = matchedProfiles().map { it.name }

    fun stats(): BuddyStats {
        val batch = batch(profiles.size)
        val matched = history.count { it.state == MatchState.MATCHED }
        val requested = history.count { it.state == MatchState.REQUESTED }
        val cooling = profiles.count { isCooling(it.userId) }
        val avg = if (batch.candidates.isEmpty()) 0 else batch.candidates.map { it.score }.average().toInt()
        return BuddyStats(batch.eligibleCount, cooling, matched, requested, dailyRemaining(), avg, batch.candidates.flatMap { it.reasons }.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }.take(3).map { it.first })
    }

    fun explain(peerId: String): List<String> {
        val profile = profileById(peerId) ?: return emptyList()
        return compatibility(profile).reasons
    }
}
