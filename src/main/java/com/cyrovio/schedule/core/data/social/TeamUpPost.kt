/*
 * Models a group-up post whose host always fills one seat, and derives seat counts, fill ratio,
 * membership checks, status and display text from its fields. Time-dependent results take `now`
 * from the caller rather than reading the clock.
 */
package com.cyrovio.schedule.core.data.social

import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 一条"搭子局"。队长（原始发布者）作为 `hostId` 永远占 1 个座位。
 *
 * @property capacity 总座位数（含队长自己）。
 */
data class TeamUpPost(
    val id: String,
    val kind: TeamKind,
    val title: String,
    val description: String,
    val hostId: String,
    val hostName: String,
    val hostAnonymous: Boolean,
    val hostGender: Gender,
    val hostGrade: Int,
    val members: List<TeamMember> = emptyList(),
    val waitlist: List<TeamMember> = emptyList(),
    val capacity: Int,
    val meetingPoint: String,
    val destination: String,
    val departAt: LocalDateTime,
    val endAt: LocalDateTime? = null,
    val courseName: String = "",
    val campus: String = "",
    val tags: List<String> = emptyList(),
    val genderLimit: GenderLimit = GenderLimit.ANY,
    /**
     * 年级范围。范围值表示 [start, endInclusive]（例如 1..2）。
     */
    val gradeRange: IntRange? = null,
    val budgetPerPerson: Int? = null,
    val joinPolicy: JoinPolicy = JoinPolicy.OPEN,
    val requireVerified: Boolean = false,
    val allowWaitlist: Boolean = true,
    val contact: String = "",
    val createdAt: LocalDateTime,
    /** 到达后自动 EXPIRED。null = 不按此时间过期。 */
    val expiresAt: LocalDateTime? = null,
    val status: TeamStatus = TeamStatus.OPEN,
    val cancelledReason: String = "",
) {
    /**
     * Counts the host plus every member whose role isn't WAITLIST. For example, capacity 4 with
     * two such members gives 3 taken and 1 left.
     */
    val seatsTaken: Int get() = 1 + members.count { it.role != TeamRole.WAITLIST }
    /**
     * Clamped at zero, so an overfilled post reports 0 seats left rather than a negative count.
     */
    val seatsLeft: Int get() = (capacity - seatsTaken).coerceAtLeast(0)
    val memberCount: Int get() = members.count { it.role != TeamRole.WAITLIST }
    val waitlistCount: Int get() = waitlist.size
    /** 是否只有一个队长（没别的队员） */
    val isHostSeatOnly: Boolean get() = memberCount == 0

    /**
     * Not clamped, so the ratio goes above 1.0 when the taken seats exceed capacity. A capacity of
     * zero or less yields 0.0.
     */
    val fillRatio: Double get() = if (capacity <= 0) 0.0 else seatsTaken.toDouble() / capacity

    /**
     * The host always counts as a member. Entries in `members` with the WAITLIST role don't count;
     * `isWaitlisted` checks the separate `waitlist` list instead.
     */
    fun hasMember(userId: String): Boolean =
        hostId == userId || members.any { it.userId == userId && it.role != TeamRole.WAITLIST }

    fun isWaitlisted(userId: String): Boolean = waitlist.any { it.userId == userId }

    fun isHost(userId: String): Boolean = hostId == userId

    /**
     * Order matters here. CANCELLED and CLOSED win over time checks, and expiry or departure is
     * tested before seats. A full post with `departAt` at or before `now` therefore reads EXPIRED,
     * not FULL.
     */
    fun effectiveStatus(now: LocalDateTime): TeamStatus = when {
        status == TeamStatus.CANCELLED -> TeamStatus.CANCELLED
        status == TeamStatus.CLOSED -> TeamStatus.CLOSED
        expiresAt?.let { !now.isBefore(it) } == true -> TeamStatus.EXPIRED
        !now.isBefore(departAt) -> TeamStatus.EXPIRED
        seatsLeft <= 0 -> TeamStatus.FULL
        else -> TeamStatus.OPEN
    }

    fun isActive(now: LocalDateTime): Boolean =
        effectiveStatus(now) == TeamStatus.OPEN

    fun minutesUntilDepart(now: LocalDateTime): Long =
        ChronoUnit.MINUTES.between(now, departAt).coerceAtLeast(0)

    /**
     * Uses integer division, so 150 minutes shows as 2 hours and 1500 minutes as 1 day.
     */
    fun departText(now: LocalDateTime): String {
        val min = minutesUntilDepart(now)
        return when {
            min <= 0 -> "已出发"
            min < 60 -> "$min 分钟后出发"
            min < 24 * 60 -> "${min / 60} 小时后出发"
            else -> "${min / (24 * 60)} 天后出发"
        }
    }

    fun durationText(): String {
        val end = endAt ?: return "时长待定"
        // An end time before departure clamps to 0 and shows the same text as a missing end. For
        // example, 90 minutes gives "1 小时 30 分".
        val mins = Duration.between(departAt, end).toMinutes().coerceAtLeast(0).toInt()
        if (mins == 0) return "时长待定"
        return when {
            mins < 60 -> "$mins 分钟"
            mins % 60 == 0 -> "${mins / 60} 小时"
            else -> "${mins / 60} 小时 ${mins % 60} 分"
        }
    }

    /**
     * The host comes first, masked when anonymous. It is followed by every entry in `members`,
     * whatever its role.
     */
    fun memberNames(now: LocalDateTime): List<String> {
        val name = if (hostAnonymous) "匿名发起人" else hostName
        return listOf(name) + members.map { it.name }
    }
}
