/*
 * Builds a privacy-filtered directory of classmates for one viewer, and hands each classmate to
 * the UI as a card instead of the raw profile. A relation level comes from relationTo, canSee
 * combines it with the blocked set and each person's privacy setting, and card, search,
 * classGroups and studyPartnerSuggestions all route their field decisions through canSee. The
 * people list is de-duplicated by id, and the viewer row is looked up once at construction.
 * Changing privacy or the block list never mutates an instance; withPrivacy and withBlocked return
 * a freshly constructed directory.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * 同学目录的集合视图：承载一个查看者、一组候选同学与阻止名单，并按隐私与
 * 互动关系给出“可见字段集”。所有可见性判断都收敛在 [canSee]。
 */
class ClassmateDirectory(
    people: List<DirectoryPerson>,
    val viewerId: String,
    val now: LocalDateTime,
    /** 被本人拉黑的 id：任何字段、任何搜索都不再可见/可命中。 */
    val blockedIds: Set<String> = emptySet(),
) {
    /** 按 id 去重后的全量候选（不裁去被拉黑的行）。 */
    val people: List<DirectoryPerson> = people.distinctBy { it.id }

    /**
     * Null when viewerId is not among people; then viewer-derived sets are empty, so no one gets
     * SAME_CLASS or SAME_COURSE and relationTo can only yield SELF, MUTUAL or STRANGER.
     */
    val viewer: DirectoryPerson? = this.people.firstOrNull { it.id == viewerId }

    private val viewerCourses: Set<String> = viewer?.courses.orEmpty().map(::normalCourse).toSet()
    /**
     * Trimmed once here; an empty value switches off same-class matching in relationTo and
     * sameClassmates.
     */
    private val viewerClassName: String = viewer?.className.orEmpty().trim()

    /**
     * Because people was de-duplicated by id, at most one row can match.
     */
    fun byId(id: String): DirectoryPerson? = people.firstOrNull { it.id == id }

    fun isBlocked(id: String): Boolean = id in blockedIds

    /**
     * Course names compare after trimming and ROOT lowercasing, so " Math " and "math" count as
     * the same course.
     */
    private fun normalCourse(name: String): String = name.trim().lowercase(Locale.ROOT)

    /** 与查看者共享的课程名（保留原始大小写，按字典序稳定输出）。 */
    fun sharedCourses(person: DirectoryPerson): List<String> {
        // Example: viewer has ["Math "] and person has ["math", "MATH", "Physics"]; both math
        // entries pass the filter, distinctBy keeps the first, "math", and the result is ["math"]
        // in the person's own spelling.
        val mine = viewer?.courses.orEmpty().map(::normalCourse).toSet()
        return person.courses
            .filter { normalCourse(it) in mine }
            .distinctBy { normalCourse(it) }
            .sorted()
    }

    /** 与查看者的共同兴趣标签。 */
    fun commonTags(person: DirectoryPerson): List<String> {
        // Unlike sharedCourses, duplicates are removed by raw string, so with viewer tag "go" a
        // person's "Go" and "go " both survive as separate entries.
        val mine = viewer?.tags.orEmpty().map { it.trim().lowercase(Locale.ROOT) }.toSet()
        return person.tags
            .filter { it.trim().lowercase(Locale.ROOT) in mine }
            .distinct()
            .sorted()
    }

    /** 当前查看者与目标之间的关系等级（决定字段可见性）。 */
    fun relationTo(person: DirectoryPerson): ClassmateRelation = when {
        // Checks run in precedence order: a mutual follower in the same class is reported as
        // MUTUAL, and same class wins over shared courses.
        person.id == viewerId -> ClassmateRelation.SELF
        person.mutual -> ClassmateRelation.MUTUAL
        viewerClassName.isNotEmpty() && person.className.trim() == viewerClassName ->
            ClassmateRelation.SAME_CLASS
        sharedCourses(person).isNotEmpty() -> ClassmateRelation.SAME_COURSE
        else -> ClassmateRelation.STRANGER
    }

    /**
     * 综合判定：该查看者能否看到 [person] 的 [field]。
     *
     * - 拉黑直接拒绝（本人除外）；
     * - 该字段的可见级别必须允许当前关系等级；
     * - 敏感字段（学号/联系方式/课表）再叠加 [ClassmateRelation] 强度收紧。
     */
    fun canSee(person: DirectoryPerson, field: ShareField): Boolean {
        val relation = relationTo(person)
        // SELF is tested before the block list, so the viewer always sees every own field.
        if (relation == ClassmateRelation.SELF) return true
        if (person.id in blockedIds) return false
        // The person's own per-field setting decides first; the when below can only narrow that
        // result further, never widen it.
        val setting = person.privacy.visibilityOf(field)
        if (!setting.allows(relation)) return false
        // 敏感字段额外强度门槛。
        return when (field) {
            // SCHEDULE is stricter than the relation alone: a same-class peer with no shared
            // course is refused even when the setting allows that relation.
            ShareField.STUDENT_ID -> relation.strength >= ClassmateRelation.SAME_CLASS.strength
            ShareField.CONTACT -> relation == ClassmateRelation.MUTUAL
            ShareField.SCHEDULE -> relation == ClassmateRelation.MUTUAL || sharedCourses(person).isNotEmpty()
            else -> true
        }
    }

    /** 该查看者对 [person] 可见的全部字段集合。 */
    fun visibleFields(person: DirectoryPerson): Set<ShareField> =
        ShareField.entries.filterTo(LinkedHashSet()) { canSee(person, it) }

    /** 组装一张对查看者可见的卡片：不可见字段一律给 null/空，绝不把底层值透出。 */
    fun card(person: DirectoryPerson): ClassmateCard {
        // Prefers the directory's stored row for this id, so privacy set through withPrivacy
        // applies even if the caller passes an older copy; an unknown person is used as given.
        val subject = byId(person.id) ?: person
        val relation = relationTo(subject)
        val blocked = isBlocked(subject.id)

        val realNameOk = relation == ClassmateRelation.SELF ||
            (canSee(subject, ShareField.REAL_NAME) && !subject.anonymousProfile)
        // Self with a blank name shows "我"; anyone whose real name is hidden or who chose an
        // anonymous profile gets an alias built from viewerId, subject id and the "directory"
        // scope.
        val displayName = when {
            relation == ClassmateRelation.SELF -> subject.name.ifBlank { "我" }
            realNameOk -> subject.name
            else -> SocialAnonymizer.alias(viewerId, subject.id, "directory", "同学")
        }
        // Drives avatarText below: anonymized cards show "匿" rather than the first character of
        // the real name.
        val anonymized = relation != ClassmateRelation.SELF && !realNameOk

        val showClass = canSee(subject, ShareField.CLASS_NAME) && subject.className.isNotBlank()
        val showBio = canSee(subject, ShareField.BIO) && subject.bio.isNotBlank()

        // Self sees the raw number, permitted viewers see only the masked form, and a blank number
        // yields null in every case.
        val studentIdMasked = when {
            subject.studentId.isBlank() -> null
            relation == ClassmateRelation.SELF -> subject.studentId
            canSee(subject, ShareField.STUDENT_ID) ->
                SocialAnonymizer.maskStudentId(subject.studentId)
            else -> null
        }

        // 联系方式：仅互相关注、对方公开且未拉黑才展开脱敏值。
        val contacts = if (!blocked && relation == ClassmateRelation.MUTUAL &&
            canSee(subject, ShareField.CONTACT)
        ) {
            // Every contact passes through maskContact; raw values never reach VisibleContact.
            subject.contacts.map { contact ->
                VisibleContact(
                    kind = contact.kind,
                    label = contact.kind.label,
                    maskedValue = SocialAnonymizer.maskContact(contact.kind, contact.value),
                )
            }
        } else emptyList()

        // The first matching reason wins; null means the contacts list above was filled, since it
        // requires not blocked, MUTUAL and CONTACT visibility.
        val gatedReason = when {
            blocked -> "已拉黑"
            subject.contacts.isEmpty() -> "对方未填写联系方式"
            relation != ClassmateRelation.MUTUAL -> "互相关注后可见联系方式"
            !canSee(subject, ShareField.CONTACT) -> "对方未公开联系方式"
            else -> null
        }

        val class_ = if (showClass) subject.className else null
        // Major and grade reuse CLASS_NAME visibility; grade must also be positive, so null, 0 or
        // negative becomes null.
        val major = subject.major.takeIf { !it.isNullOrBlank() && canSee(subject, ShareField.CLASS_NAME) }
        val grade = subject.grade.takeIf { it != null && it > 0 && canSee(subject, ShareField.CLASS_NAME) }
        val bio = if (showBio) subject.bio else null

        val shared = sharedCourses(subject)
        // Cards carry at most four common tags, in the sorted order from commonTags.
        val tags = commonTags(subject).take(4)

        val scheduleVisible = canSee(subject, ShareField.SCHEDULE)
        val canStudyRequest = !blocked && relation != ClassmateRelation.STRANGER
        // Needs the person to accept both study invites and search, plus a connection: mutual
        // follow or at least one shared course.
        val discoverable = !blocked && subject.privacy.allowStudyInvites &&
            subject.privacy.allowSearch &&
            (relation == ClassmateRelation.MUTUAL || sharedCourses(subject).isNotEmpty())
        val activeText = SocialAnonymizer.activeText(
            lastActiveAt = subject.lastActiveAt,
            now = now,
            showActiveStatus = subject.privacy.showActiveStatus,
        )

        // avatarText falls back to "同" when the name is blank.
        return ClassmateCard(
            personId = subject.id,
            displayName = displayName,
            anonymized = anonymized,
            relation = relation,
            className = class_,
            major = major,
            grade = grade,
            bio = bio,
            sharedCourses = shared,
            commonTags = tags,
            studentIdMasked = studentIdMasked,
            contacts = contacts,
            contactGatedReason = gatedReason,
            scheduleVisible = scheduleVisible,
            canStudyRequest = canStudyRequest,
            discoverable = discoverable,
            activeText = activeText,
            avatarText = if (anonymized) "匿" else subject.name.take(1).ifBlank { "同" },
            mutualFriends = subject.mutualFriends,
            blocked = blocked,
        )
    }

    // region 集合查询

    /** 同班同学。 */
    fun sameClassmates(): List<DirectoryPerson> {
        // Blocked people are excluded here, while the viewer's own row is removed by id.
        if (viewerClassName.isEmpty()) return emptyList()
        return people.filter {
            it.id != viewerId && !isBlocked(it.id) && it.className.trim() == viewerClassName
        }
    }

    /** 修读某课程的同学。 */
    fun courseMates(course: String): List<DirectoryPerson> {
        // Normalized on both sides, so "MATH" finds people listing " math ".
        val target = normalCourse(course)
        return people.filter {
            it.id != viewerId && !isBlocked(it.id) && it.courses.any { c -> normalCourse(c) == target }
        }
    }

    /** 互相关注的同学。 */
    fun mutualPeers(): List<DirectoryPerson> =
        people.filter { it.id != viewerId && !isBlocked(it.id) && it.mutual }

    /** 汇总全部同学与查看者的课程名。 */
    fun courses(): List<String> = (people.flatMap { it.courses } + viewer?.courses.orEmpty())
        .map { it.trim() }.filter { it.isNotEmpty() }.distinctBy(::normalCourse).sorted()

    /** 汇总班级名。 */
    fun classes(): List<String> = people.map { it.className.trim() }
        .filter { it.isNotEmpty() }.distinct().sorted()

    /**
     * 搜索同学。命中后由 [card] 二次按 [DirectoryPerson.privacy] 裁剪，
     * 因此本层只关心语义筛选，绝不直接把底层画像展示给 UI。
     *
     * - keyword：按姓名/班级/课程/专业/兴趣/简介多字段包含匹配，空串不限；
     * - course：圈定修读某课的人；
     * - onlySameClass / onlySameCourse：限制关系范围；
     * - includeStrangers：是否包含陌生人；
     * - onlyDiscoverable：只返回愿被搜索 / 与查看者有连接的同学。
     */
    fun search(
        query: ClassmateQuery = ClassmateQuery(),
    ): List<ClassmateCard> {
        // The keyword is lowercased and trimmed once, and matches compares it against a lowercased
        // haystack.
        val keyword = query.keyword.trim().lowercase(Locale.ROOT)
        // Filters run before cards are built, and sorting uses card fields: relation strength,
        // then shared-course count, then mutual friends (all descending), then displayName, which
        // may be an alias; a negative limit returns nothing.
        return people.asSequence()
            .filter { it.id != viewerId }
            .filter { !isBlocked(it.id) }
            .filter { person ->
                if (!query.onlyDiscoverable) true
                else person.privacy.allowSearch || relationTo(person) != ClassmateRelation.STRANGER
            }
            .filter { person ->
                when {
                    // If both onlySameClass and onlySameCourse are set, only the same-class branch
                    // applies; MUTUAL peers pass it regardless of class.
                    query.onlySameClass -> relationTo(person) == ClassmateRelation.SAME_CLASS ||
                        relationTo(person) == ClassmateRelation.MUTUAL
                    query.onlySameCourse -> sharedCourses(person).isNotEmpty()
                    else -> true
                }
            }
            .filter { person ->
                query.course?.let { course ->
                    person.courses.any { normalCourse(it) == normalCourse(course) }
                } ?: true
            }
            .filter { person ->
                if (query.includeStrangers) true
                else relationTo(person) != ClassmateRelation.STRANGER
            }
            .filter { person ->
                keyword.isEmpty() || matches(person, keyword)
            }
            .map { card(it) }
            .sortedWith(
                compareByDescending<ClassmateCard> { it.relation.strength }
                    .thenByDescending { it.sharedCourses.size }
                    .thenByDescending { it.mutualFriends }
                    .thenBy { it.displayName },
            )
            .take(query.limit.coerceAtLeast(0))
            .toList()
    }

    /**
     * Only text the viewer may see is searchable, so a hidden real name or bio can never produce a
     * match.
     */
    private fun matches(person: DirectoryPerson, keyword: String): Boolean {
        val haystack = buildString {
            if (canSee(person, ShareField.REAL_NAME) && !person.anonymousProfile) append(person.name)
            append(' ')
            if (canSee(person, ShareField.CLASS_NAME)) append(person.className)
            append(' ')
            if (canSee(person, ShareField.CLASS_NAME)) append(person.major)
            append(' ')
            if (canSee(person, ShareField.BIO)) append(person.bio)
            append(' ')
            // Tags and courses are appended without any canSee check.
            append(person.tags.joinToString(" ")); append(' ')
            append(person.courses.joinToString(" "))
        }.lowercase(Locale.ROOT)
        // Example: "math lin" is not one substring of "… linear algebra math", but it splits into
        // ["math", "lin"], both of which are present; a single word gets no second chance after
        // the contains check fails.
        return haystack.contains(keyword) ||
            // 空格分隔的多词按 AND：先去空白再逐词判断
            keyword.split(Regex("\\s+")).filter { it.isNotBlank() }.let { terms ->
                terms.size > 1 && terms.all { haystack.contains(it) }
            }
    }

    /** 按班级分组的同学名单，人数多的班级在前。 */
    fun classGroups(): List<Pair<String, List<ClassmateCard>>> =
        people.filter {
            // Groups by the trimmed class name; sortedByDescending is stable, so classes with
            // equal headcount keep their first-seen order.
            it.id != viewerId && !isBlocked(it.id) && it.className.isNotBlank() &&
                canSee(it, ShareField.CLASS_NAME)
        }
            .groupBy { it.className.trim() }
            .toList()
            .sortedByDescending { it.second.size }
            .map { (name, members) -> name to members.map { card(it) } }

    // endregion

    // region 学习伙伴推荐

    /**
     * 学习伙伴推荐：综合 **共同课程、互动关系、共同兴趣、最近活跃、回复率**
     * 给每位同学打分并给出可解释理由。
     *
     * - 共享课程数少于 [minSharedCourses] 的同学不纳入；
     * - [course] 给定时只在该课程命中者中挑选；
     * - 不向底层画像泄露字段：候选以可见 [ClassmateCard] 形式返回。
     */
    fun studyPartnerSuggestions(
        minSharedCourses: Int = 1,
        course: String? = null,
        limit: Int = 8,
    ): List<PartnerSuggestion> {
        // A negative minimum is treated as 0, and 0 lets people with no shared course through.
        val need = minSharedCourses.coerceAtLeast(0)
        return people.asSequence()
            .filter { it.id != viewerId && !isBlocked(it.id) }
            .filter { it.privacy.allowStudyInvites && it.privacy.allowSearch }
            .filter { person ->
                course == null || person.courses.any { normalCourse(it) == normalCourse(course) }
            }
            .mapNotNull { person ->
                val shared = sharedCourses(person)
                // The per-person scores below are additive integers worked out from this shared
                // list and the common tags.
                if (shared.size < need) return@mapNotNull null
                val tags = commonTags(person)
                // 同学业：共同课程数（主因子）
                val courseScore = shared.size * 20
                // 互动关系：互关 > 同班 > 其他
                val relationScore = when (relationTo(person)) {
                    ClassmateRelation.MUTUAL -> 18
                    ClassmateRelation.SAME_CLASS -> 10
                    else -> 0
                }
                // 共同兴趣
                val interestScore = tags.size * 4
                // 最近活跃：1 天内在线最高，7 天内次之
                val activeScore = person.lastActiveAt?.let { active ->
                    val days = java.time.temporal.ChronoUnit.DAYS.between(active, now)
                    // DAYS.between counts whole days from active to now, so a timestamp later than
                    // now gives a negative count and still scores 8.
                    when {
                        days <= 1 -> 8
                        days <= 7 -> 4
                        else -> 0
                    }
                } ?: 0
                // 回复率按 20 折算为分数
                val responseScore = person.responseRate / 20

                // Example: 2 shared courses give 40, MUTUAL gives 18, 3 common tags give 12,
                // activity within a day gives 8, and responseRate 100 gives 5, for a total of 83;
                // ties are then ordered by personId ascending.
                val score = courseScore + relationScore + interestScore +
                    activeScore + responseScore
                // The reasons mirror the scoring factors; "最近在线" appears only when the one-day
                // activity score of 8 was earned, and only the first two common tags are named.
                val reasons = buildList {
                    if (shared.isNotEmpty()) add("共同课程 ${shared.size} 门")
                    if (relationTo(person) == ClassmateRelation.MUTUAL) add("已互关")
                    if (relationTo(person) == ClassmateRelation.SAME_CLASS) add("同班")
                    if (tags.isNotEmpty()) add("共同兴趣：${tags.take(2).joinToString("、")}")
                    if (activeScore >= 8) add("最近在线")
                    if (person.responseRate >= 90) add("回复积极")
                }
                PartnerSuggestion(
                    card = card(person),
                    score = score,
                    reasons = reasons,
                    sharedCourseCount = shared.size,
                    responseRate = person.responseRate,
                )
            }
            .sortedWith(
                compareByDescending<PartnerSuggestion> { it.score }
                    .thenBy { it.card.personId },
            )
            .take(limit.coerceAtLeast(0))
            .toList()
    }

    // endregion

    // region 统计

    /** 目录级统计：用于列表页头部的概览卡片。 */
    fun stats(): ClassmateStats {
        // Counts run over the de-duplicated people list; total includes the viewer's row when
        // present, and sameClass stays 0 when the viewer has no class name.
        val sameClass = people.count { it.id != viewerId && it.className.trim().length > 0 && it.className.trim() == viewerClassName }
        val courseMates = people.count { it.id != viewerId && sharedCourses(it).isNotEmpty() }
        val mutual = people.count { it.id != viewerId && it.mutual }
        // Of these counts, only discoverable excludes blocked ids.
        val searchable = people.count { it.id != viewerId && it.privacy.allowSearch && !isBlocked(it.id) }
        val withContact = people.count {
            it.id != viewerId && it.contacts.isNotEmpty() && it.mutual
        }
        val anonymousPeers = people.count { it.id != viewerId && it.anonymousProfile }
        // Uses courses(), which merges the viewer's courses, so the total can exceed what peers
        // alone list.
        val totalCourses = courses().size
        return ClassmateStats(
            total = people.size,
            sameClass = sameClass,
            sharedCourse = courseMates,
            mutual = mutual,
            discoverable = searchable,
            contactReachable = withContact,
            anonymous = anonymousPeers,
            totalCourses = totalCourses,
        )
    }

    // endregion

    /** 用指定人的新隐私配置返回一份新目录（不可变）。 */
    fun withPrivacy(personId: String, settings: PrivacySettings): ClassmateDirectory = ClassmateDirectory(
        people = people.map { if (it.id == personId) it.copy(privacy = settings) else it },
        viewerId = viewerId,
        now = now,
        blockedIds = blockedIds,
    )

    /** 拉黑 / 解除拉黑 [personId]：返回新目录。 */
    fun withBlocked(personId: String, blocked: Boolean = true): ClassmateDirectory {
        // The viewer cannot block itself; the same instance is returned unchanged.
        if (personId == viewerId) return this
        // Set arithmetic makes repeat blocks or unblocking an id that is not blocked a no-op on
        // the set, although a new directory is still built.
        val next = if (blocked) blockedIds + personId else blockedIds - personId
        return ClassmateDirectory(
            people = people,
            viewerId = viewerId,
            now = now,
            blockedIds = next,
        )
    }

    fun block(personId: String) = withBlocked(personId, true)
    fun unblock(personId: String) = withBlocked(personId, false)
}
