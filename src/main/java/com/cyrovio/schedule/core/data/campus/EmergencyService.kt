/*
 * Keeps four in-memory lists of emergency contacts, safety bulletins, lost-and-found clues and
 * assembly points, copied from the constructor, and answers every query by sorting or filtering
 * those lists afresh on each call. The plan method picks contacts per scenario from the same
 * sorted contact list and turns them into numbered call steps. Only the lost-clue methods change
 * state: they append or replace entries in place, so later listings, searches and snapshots see
 * the new states. The snapshot method gathers contacts, active bulletins, clues, assembly points
 * and a default plan in one call, and no call order is required.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 安全/应急服务：整合紧急联系、应急求助、校园安全通知、失物招领、紧急集合点。
 *
 * - [contacts]/[contactsOf]：[幂等] 按优先级排序的紧急联系人，[alwaysAvailable] 给出 24h 可达。
 * - [plan(scenario)]：[快照->推导] 按场景给出一步一步的应急指引（关联联系方式）。
 * - [activeBulletins]：[快照->推导] 生效中的校园安全通知，按级别与发布时间排序。
 * - [searchLost]：[幂等] 失物招领检索（关键词/类别/仅开放）；[publishLostClue]/[claim]/[closeClue]：[副作用]。
 * - [assemblyPoints]/[nearestAssemblyPoint]：[快照->推导] 集合点与就近选择。
 * - [checklist]：[不变式] 宿舍/校园安全须知（恒常、精选）。
 */
class EmergencyService(
    contacts: List<EmergencyContact> = emptyList(),
    bulletins: List<SafetyBulletin> = emptyList(),
    lostClues: List<LostClue> = emptyList(),
    assemblyPoints: List<AssemblyPoint> = emptyList(),
) {
    /**
     * Each constructor list is copied into a private mutable list, so publishing, claiming and
     * closing clues change only this service's copy.
     */
    private val contactList: MutableList<EmergencyContact> = contacts.toMutableList()
    private val bulletinList: MutableList<SafetyBulletin> = bulletins.toMutableList()
    private val lostList: MutableList<LostClue> = lostClues.toMutableList()
    private val pointList: MutableList<AssemblyPoint> = assemblyPoints.toMutableList()

    /** [幂等] 紧急联系人（按优先级升序）。 */
    fun contacts(): List<EmergencyContact> = contactList.sortedBy { it.order }

    /**
     * Filters the list already sorted by order, so the first match is the lowest-order contact of
     * that kind, which plan relies on.
     */
    fun contactsOf(kind: EmergencyKind): List<EmergencyContact> =
        contacts().filter { it.kind == kind }

    /** [幂等] 24h 可达的联系人（如救护车、报警电话）。 */
    fun alwaysAvailable(): List<EmergencyContact> = contacts().filter { it.available24h }

    /** [快照->推导] 按场景给出应急指引，并关联对应的紧急联系人。 */
    fun plan(scenario: EmergencyScenario = EmergencyScenario.GENERAL): EmergencyPlan {
        // The kind order chosen here becomes the numbering of the call steps in the plan.
        val prioritized = when (scenario) {
            EmergencyScenario.FIRE -> listOf(EmergencyKind.FIRE, EmergencyKind.SECURITY, EmergencyKind.CAMPUS, EmergencyKind.POLICE)
            EmergencyScenario.ILLNESS -> listOf(EmergencyKind.MEDICAL, EmergencyKind.SECURITY, EmergencyKind.CAMPUS)
            EmergencyScenario.THEFT -> listOf(EmergencyKind.POLICE, EmergencyKind.SECURITY, EmergencyKind.CAMPUS)
            EmergencyScenario.ACCIDENT -> listOf(EmergencyKind.MEDICAL, EmergencyKind.POLICE, EmergencyKind.SECURITY, EmergencyKind.CAMPUS)
            EmergencyScenario.GENERAL -> listOf(EmergencyKind.SECURITY, EmergencyKind.MEDICAL, EmergencyKind.POLICE, EmergencyKind.CAMPUS)
        }
        // Takes at most one contact per kind, skipping kinds with no contact, then appends one
        // SERVICE contact if there is one; for FIRE with no FIRE contact but SECURITY, CAMPUS,
        // POLICE and SERVICE contacts present, four contacts are related.
        val related = prioritized.mapNotNull { contactsOf(it).firstOrNull() } +
            contactsOf(EmergencyKind.SERVICE).take(1)
        val steps = buildList {
            add("保持镇定，先确保自身安全；如处于危险中请先撤离到空旷处。")
            // Only the call steps are numbered, starting at 1; with three related contacts the
            // list holds five entries, because the opening and closing sentences carry no number.
            related.forEachIndexed { i, c -> add("${i + 1}. 拨打 ${c.name}（${c.phone}）：说明具体位置与发生了什么。") }
            add("挂断后第一时间联系同学或辅导员，并记录时间与事件经过。")
        }
        return EmergencyPlan(scenario.title, steps, related, scenario.note)
    }

    /** [快照->推导] 校园安全通知，按级别降序、发布时间倒序。 */
    fun bulletins(): List<SafetyBulletin> =
        bulletinList.sortedWith(compareByDescending<SafetyBulletin> { it.level.ordinal }.thenByDescending { it.publishedAt })

    /**
     * Keeps the level-then-time order of bulletins(), and isActive decides for the given date;
     * expiredBulletins returns exactly the remaining bulletins for the same date.
     */
    fun activeBulletins(today: LocalDate = LocalDate.now()): List<SafetyBulletin> =
        bulletins().filter { it.isActive(today) }

    /**
     * Within one level the result stays newest first, because it filters the already sorted list.
     */
    fun bulletinsOf(level: BulletinLevel): List<SafetyBulletin> = bulletins().filter { it.level == level }

    /** [快照->推导] 已过期（失效）的通知。 */
    fun expiredBulletins(today: LocalDate = LocalDate.now()): List<SafetyBulletin> =
        bulletins().filter { !it.isActive(today) }

    // ==================== 失物招领 ====================

    /** [幂等] 失物招领列表。 */
    fun lostClues(): List<LostClue> = lostList.sortedByDescending { it.occurredAt }

    /** [幂等] 检索失物招领；关键词、类别、是否仅看开放。 */
    fun searchLost(keyword: String = "", category: LostClueCategory? = null, onlyOpen: Boolean = false): List<LostClue> {
        // A blank or whitespace-only keyword matches every clue; otherwise it must appear,
        // ignoring case, in the title, description or location.
        val q = keyword.trim()
        return lostList.asSequence()
            .filter { q.isEmpty() || it.title.contains(q, true) || it.description.contains(q, true) || it.location.contains(q, true) }
            .filter { category == null || it.category == category }
            .filter { !onlyOpen || it.state == LostClueState.OPEN }
            .sortedByDescending { it.occurredAt }
            .toList()
    }

    /** [副作用] 发布失物/招领。 */
    fun publishLostClue(
        title: String,
        description: String,
        category: LostClueCategory,
        location: String = "",
        contact: String = "",
        occurredAt: LocalDateTime? = null,
        rewardCents: Long = 0L,
    ): LostClue {
        // The id comes from the current count, so with 4 clues the next is "lost-5". Every clue
        // published here is marked as the user's own (isMine) and starts OPEN.
        val clue = LostClue(
            id = "lost-${lostList.size + 1}",
            title = title,
            description = description,
            category = category,
            location = location,
            occurredAt = occurredAt,
            contact = contact,
            rewardCents = rewardCents,
            state = LostClueState.OPEN,
            isMine = true,
        )
        // New clues go at the end, but listings sort by occurredAt descending, and a clue with a
        // null time sorts after every dated clue.
        lostList += clue
        return clue
    }

    /** [副作用] 认领（开放 -> 已认领）。 */
    fun claim(clueId: String): Boolean {
        val index = lostList.indexOfFirst { it.id == clueId }
        if (index < 0) return false
        // Only an OPEN clue can be claimed; an unknown id or any other state returns false and
        // leaves the list unchanged.
        if (lostList[index].state != LostClueState.OPEN) return false
        lostList[index] = lostList[index].copy(state = LostClueState.CLAIMED)
        return true
    }

    /** [副作用] 关闭（开放/已认领 -> 关闭）。 */
    fun closeClue(clueId: String): Boolean {
        // Unlike claim, this closes a clue from any state, including one already CLOSED, and
        // returns false only when the id is not found.
        val index = lostList.indexOfFirst { it.id == clueId }
        if (index < 0) return false
        // Replaces the stored entry with a copy, so lists returned by earlier calls keep the old
        // state.
        lostList[index] = lostList[index].copy(state = LostClueState.CLOSED)
        return true
    }

    // ==================== 紧急集合点 ====================

    /** [幂等] 紧急集合点。 */
    fun assemblyPoints(): List<AssemblyPoint> = pointList

    /** [快照->推导] 离 [origin] 最近的集合点。 */
    fun nearestAssemblyPoint(origin: GeoPoint): AssemblyPoint? =
        pointList
            .filter { it.location != null }
            .minByOrNull { GeoPoint.distanceBetween(it.location!!, origin) }

    // ==================== 须知与快照 ====================

    /**
     * [不变式] 宿舍/校园安全须知：精选、恒常、与平台无关。
     */
    fun checklist(): List<String> = listOf(
        "记住宿管与值班室电话，手机保持畅通",
        "离开宿舍前关闭门窗、拔掉插头",
        "贵重物品随身携带，不留贵重物品在宿舍",
        "不轻信「刷单返利」「代缴费用」等网络信息",
        "夜间结伴而行，偏僻路段不走",
        "遇到威胁先脱身再报警，记住对方特征",
        "实验室与实训楼注意用电安全，禁止私接电器",
    )

    /** [快照->推导] 一次取齐安全/应急所需数据。 */
    fun snapshot(today: LocalDate = LocalDate.now()): EmergencySnapshot = EmergencySnapshot(
        contacts = contacts(),
        bulletins = activeBulletins(today),
        lostClues = lostClues(),
        assemblyPoints = assemblyPoints(),
        plan = plan(),
    )
}
