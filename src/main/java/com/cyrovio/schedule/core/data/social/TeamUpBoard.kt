package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * 组队板（不可变）：以 [viewer] 的视角列出 / 筛选 / 排序组队，给出加入校验与统计；
 * 发起与加入返回新的板子（[TeamMutation]）。
 */
class TeamUpBoard(
    posts: List<TeamUpPost>,
    val viewer: TeamViewer,
    val now: LocalDateTime,
    requests: List<JoinRequest> = emptyList(),
) {
    val posts: List<TeamUpPost> = posts.distinctBy { it.id }
    val requests: List<JoinRequest> = requests.toList()

    fun byId(id: String): TeamUpPost? = posts.firstOrNull { it.id == id }

    private fun pendingRequestOf(post: TeamUpPost): JoinRequest? =
        requests.firstOrNull { it.postId == post.id && it.userId == viewer.userId && it.pending }

    /** 当前用户能否加入 [post]；不能时 [JoinCheck.reason] 说明原因。 */
    fun checkJoin(post: TeamUpPost): JoinCheck {
        val status = post.effectiveStatus(now)
        return when {
            post.isHost(viewer.userId) -> JoinCheck(false, "你是发起人", isHost = true)
            post.hasMember(viewer.userId) -> JoinCheck(false, "已加入", alreadyMember = true)
            post.isWaitlisted(viewer.userId) -> JoinCheck(false, "已在候补")
            status == TeamStatus.CANCELLED || status == TeamStatus.CLOSED || status == TeamStatus.EXPIRED ->
                JoinCheck(false, status.label)
            post.genderLimit == GenderLimit.FEMALE_ONLY && viewer.gender != Gender.FEMALE -> JoinCheck(false, post.genderLimit.label)
            post.genderLimit == GenderLimit.MALE_ONLY && viewer.gender != Gender.MALE -> JoinCheck(false, post.genderLimit.label)
            post.gradeRange != null && viewer.grade !in post.gradeRange -> JoinCheck(false, "年级不在范围内")
            post.requireVerified && !viewer.verified -> JoinCheck(false, "需要先认证")
            pendingRequestOf(post) != null -> JoinCheck(false, "已申请，等待发起人审核")
            status == TeamStatus.FULL ->
                if (post.allowWaitlist) JoinCheck(false, "已满员，可以候补", canWaitlist = true) else JoinCheck(false, status.label)
            post.joinPolicy == JoinPolicy.APPROVAL -> JoinCheck(true, "需发起人审核", requiresApproval = true)
            else -> JoinCheck(true, "还有 ${post.seatsLeft} 个空位")
        }
    }

    fun card(post: TeamUpPost): TeamUpCard {
        val isHost = post.isHost(viewer.userId)
        val isMember = post.hasMember(viewer.userId) && !isHost
        val masked = post.hostAnonymous && !isHost
        return TeamUpCard(
            postId = post.id,
            kind = post.kind,
            title = post.title,
            description = post.description,
            hostLabel = if (masked) "匿名发起人" else post.hostName,
            hostMasked = masked,
            isHost = isHost,
            isMember = isMember,
            isWaitlisted = post.isWaitlisted(viewer.userId),
            status = post.effectiveStatus(now),
            seatsTaken = post.seatsTaken,
            capacity = post.capacity,
            seatsLeft = post.seatsLeft,
            waitlistCount = post.waitlistCount,
            meetingPoint = post.meetingPoint,
            destination = post.destination,
            departLabel = "${post.departAt.monthValue}/${post.departAt.dayOfMonth} " +
                "${post.departAt.hour.toString().padStart(2, '0')}:${post.departAt.minute.toString().padStart(2, '0')}",
            countdownLabel = post.departText(now),
            durationLabel = post.durationText(),
            courseName = post.courseName,
            tags = post.tags,
            genderLabel = post.genderLimit.label,
            gradeLabel = post.gradeRange?.let { "${it.first}–${it.last} 年级" },
            budgetLabel = post.budgetPerPerson?.let { "人均 ¥$it" },
            joinPolicyLabel = post.joinPolicy.label,
            joinCheck = checkJoin(post),
            contact = if (isHost || isMember) post.contact.ifBlank { null } else null,
            contactHint = if (isHost || isMember) null else "加入后可见联系方式",
            allowWaitlist = post.allowWaitlist,
        )
    }

    private fun matches(post: TeamUpPost, filter: TeamFilter): Boolean {
        val status = post.effectiveStatus(now)
        val check = checkJoin(post)
        val kw = filter.keyword.trim()
        return (filter.kind == null || post.kind == filter.kind) &&
            (filter.course == null || post.courseName == filter.course) &&
            (!filter.onlyOpen || status == TeamStatus.OPEN || status == TeamStatus.FULL) &&
            (!filter.onlyJoinable || check.ok || check.canWaitlist) &&
            (kw.isEmpty() || listOf(post.title, post.description, post.meetingPoint, post.destination).any { it.contains(kw, ignoreCase = true) }) &&
            (filter.tag == null || filter.tag in post.tags) &&
            (filter.maxBudget == null || (post.budgetPerPerson ?: 0) <= filter.maxBudget) &&
            (filter.campus == null || post.campus == filter.campus) &&
            (filter.departWithinHours == null || post.minutesUntilDepart(now) <= filter.departWithinHours * 60L)
    }

    /** 筛选并排序后的卡片。 */
    fun list(filter: TeamFilter = TeamFilter(), sort: TeamSort = TeamSort.SOONEST): List<TeamUpCard> {
        val comparator: Comparator<TeamUpPost> = when (sort) {
            TeamSort.SOONEST -> TeamUpBoardListDepartAtComparator()
            TeamSort.SEATS -> TeamUpBoardListThenDepartAtComparator(TeamUpBoardListSeatsLeftComparator())
            TeamSort.NEWEST -> TeamUpBoardListCreatedAtComparator()
            TeamSort.HOT -> TeamUpBoardListThenMemberCountComparator(TeamUpBoardListFillRatioComparator())
            TeamSort.KIND -> TeamUpBoardListThenDepartAtSecondComparator(TeamUpBoardListKindComparator())
        }
        return posts.filter { matches(it, filter) }.sortedWith(comparator).map { card(it) }
    }

    fun stats(): TeamStats {
        val open = posts.filter { it.effectiveStatus(now) == TeamStatus.OPEN }
        return TeamStats(
            total = posts.size,
            open = open.size,
            full = posts.count { it.effectiveStatus(now) == TeamStatus.FULL },
            joinable = posts.count { checkJoin(it).let { c -> c.ok || c.canWaitlist } },
            byKind = posts.groupingBy { it.kind }.eachCount(),
            seatsLeft = open.sumOf { it.seatsLeft },
            soonest = open.minByOrNull { it.departAt },
            pendingRequests = requests.count { r -> r.pending && byId(r.postId)?.isHost(viewer.userId) == true },
        )
    }

    /** 以 [viewer] 为发起人发一条组队。 */
    fun create(
        kind: TeamKind,
        title: String,
        capacity: Int,
        departAt: LocalDateTime,
        description: String = "",
        meetingPoint: String = "",
        destination: String = "",
        anonymous: Boolean = false,
        joinPolicy: JoinPolicy = JoinPolicy.OPEN,
        postId: String = "team-${now.toEpochSecond(ZoneOffset.UTC)}-${posts.size + 1}",
    ): TeamMutation {
        if (title.isBlank()) return TeamMutation(this, false, "标题不能为空")
        if (capacity !in kind.minCapacity..kind.maxCapacity) {
            return TeamMutation(this, false, "${kind.label}人数需在 ${kind.minCapacity}–${kind.maxCapacity} 之间")
        }
        if (!departAt.isAfter(now)) return TeamMutation(this, false, "出发时间要晚于现在")
        val post = TeamUpPost(
            id = postId, kind = kind, title = title.trim(), description = description.trim(),
            hostId = viewer.userId, hostName = viewer.name, hostAnonymous = anonymous,
            hostGender = viewer.gender, hostGrade = viewer.grade, capacity = capacity,
            meetingPoint = meetingPoint.trim(), destination = destination.trim(), departAt = departAt,
            campus = viewer.campus, joinPolicy = joinPolicy, createdAt = now,
        )
        return TeamMutation(TeamUpBoard(posts + post, viewer, now, requests), true, "已发起组队", postId = post.id)
    }

    /** 加入（需审核时提交申请，满员时进候补）。 */
    fun join(postId: String, message: String = ""): TeamMutation {
        val post = byId(postId) ?: return TeamMutation(this, false, "组队不存在")
        val check = checkJoin(post)
        val member = TeamMember(viewer.userId, viewer.name, now)
        return when {
            check.ok && check.requiresApproval -> {
                val request = JoinRequest("req-$postId-${viewer.userId}-${requests.size + 1}", postId, viewer.userId, viewer.name, message.trim(), now)
                TeamMutation(TeamUpBoard(posts, viewer, now, requests + request), true, "已提交申请", postId, request.id)
            }
            check.ok -> TeamMutation(replace(post.copy(members = post.members + member)), true, "已加入", postId)
            check.canWaitlist -> TeamMutation(
                replace(post.copy(waitlist = post.waitlist + member.copy(role = TeamRole.WAITLIST))), true, "已加入候补", postId,
            )
            else -> TeamMutation(this, false, check.reason, postId)
        }
    }

    private fun replace(post: TeamUpPost): TeamUpBoard =
        TeamUpBoard(posts.map { if (it.id == post.id) post else it }, viewer, now, requests)
}
