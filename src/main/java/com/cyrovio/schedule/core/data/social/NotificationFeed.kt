/*
 * Keeps a fixed snapshot of one viewer's social notifications and builds visible lists, unread
 * counts, merged groups, pages and daily digests from it. Every query starts from visibleEvents,
 * which drops events the viewer made, blocked actors and muted types, but keeps system events.
 * groups filters that list and merges events into buckets by aggregate key and time window. page,
 * digest, stats, summaryLine, markGroupRead and the target lookups all build on groups. Mutators
 * return a FeedMutation that holds either a new feed built through the private copy or this
 * unchanged feed. Nothing is cached, so each call recomputes from events.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.max

/**
 * The constructor's events list is deduplicated into the events property, and for a repeated id
 * distinctBy keeps the first occurrence.
 */
class NotificationFeed(
    events: List<SocialEvent>,
    val now: LocalDateTime,
    /** 当前登录用户，用来排除自己触发的通知并解析匿名别名。 */
    val viewerId: String,
    /** 用户“免打扰”的类型；系统通知不受影响。 */
    val mutedTypes: Set<SocialEventType> = emptySet(),
    /** 按 actorId 屏蔽的发生者。 */
    val blockedActors: Set<String> = emptySet(),
    /** 是否把同一聚合键、在聚合窗口内的事件合并展示。 */
    val aggregate: Boolean = true,
) {
    /** 按 id 去重后的原始事件，保持传入顺序。 */
    val events: List<SocialEvent> = events.distinctBy { it.id }

    /** 系统通知总是可见；自己触发的、被屏蔽的与被静音的通知不可见。 */
    private fun visible(e: SocialEvent): Boolean = when {
        // This check comes first, so a system event stays visible even when the viewer made it,
        // its actor is blocked or its type is muted.
        e.type == SocialEventType.SYSTEM -> true
        e.actorId == viewerId -> false
        e.actorId in blockedActors -> false
        e.type in mutedTypes -> false
        else -> true
    }

    /** 可见通知，按时间倒序。 */
    fun visibleEvents(): List<SocialEvent> = events
        .filter { e -> visible(e) }
        .sortedByDescending { it.createdAt }

    /** 可见通知的未读总数。 */
    fun unreadCount(): Int = visibleEvents().count { !it.read }

    /** 某类型可见通知的未读数。 */
    fun unreadOf(type: SocialEventType): Int = visibleEvents().count { !it.read && it.type == type }

    /**
     * Types appear in declaration order, and types with no unread events are dropped, so a fully
     * read feed gives an empty map; each type scans visibleEvents again.
     */
    fun unreadByType(): Map<SocialEventType, Int> = SocialEventType.entries
        .associateWith { unreadOf(it) }
        .filterValues { it > 0 }

    /** 渲染用的发生者名字，匿名者经 SocialAnonymizer 取别名。 */
    fun actorLabel(event: SocialEvent): String = when {
        event.type == SocialEventType.SYSTEM -> "系统"
        // A non-anonymous event with a blank name falls back to the generic label instead of
        // showing an empty string.
        !event.actorAnonymous -> event.actorName.ifBlank { "同学" }
        else -> SocialAnonymizer.alias(
            viewerId,
            event.actorId,
            "notification",
            "某同学",
        )
    }

    /** 过滤后按聚合键与时间窗口分组，按最新时间、优先级倒序。 */
    fun groups(filter: SocialFeedFilter = SocialFeedFilter()): List<SocialFeedGroup> {
        // The keyword is trimmed and lowercased once, and an empty result turns off text matching.
        val keyword = filter.keyword.trim().lowercase()
        val filtered = visibleEvents()
            .filter { filter.types.isEmpty() || it.type in filter.types }
            .filter { !filter.onlyUnread || !it.read }
            .filter { it.priority >= filter.minPriority }
            .filter { e ->
                val since = filter.since
                // The since bound is inclusive, so an event stamped exactly at since is kept.
                since == null || !e.createdAt.isBefore(since)
            }
            .filter { e ->
                keyword.isEmpty() || (
                    listOf(actorLabel(e), e.targetTitle, e.preview, e.type.label)
                        .any { it.lowercase().contains(keyword) }
                )
            }

        // Because filtered is newest first and LinkedHashMap keeps insertion order, the first
        // event in every bucket is the bucket's newest.
        val buckets = LinkedHashMap<String, MutableList<SocialEvent>>()
        for (event in filtered) {
            // With aggregate off the window is 0, so the existed search below never matches and
            // each event gets its own bucket.
            val window = if (aggregate) event.type.aggregateWindowMinutes else 0L
            val key = event.effectiveAggregateKey
            // 找到同一聚合键且在聚合窗口内的桶；窗口为 0 时永远不合并。
            val existed = buckets.keys.firstOrNull { bucketKey ->
                bucketKey.startsWith("agg:$key:") && window > 0 &&
                    buckets[bucketKey]?.firstOrNull()?.let {
                        // Distance is measured to the bucket's newest event, not the last one
                        // added: with a 30-minute window, events at 10:00, 9:40 and 9:20 put 9:40
                        // with 10:00 (20 minutes), but 9:20 is 40 minutes from 10:00 and starts a
                        // new bucket.
                        abs(ChronoUnit.MINUTES.between(it.createdAt, event.createdAt)) <= window
                    } == true
            }
            // A new bucket key ends with the id of the event that opened it, so two buckets with
            // the same aggregate key still get different keys.
            val bucketKey = existed ?: "agg:$key:${event.id}"
            buckets.getOrPut(bucketKey) { mutableListOf() }.add(event)
        }

        // Ties on time and priority keep bucket order, because sortedWith is stable.
        return buckets.map { (key, bucket) -> buildGroup(key, bucket) }
            .sortedWith(compareByDescending<SocialFeedGroup> { it.latestAt }.thenByDescending { it.priority })
    }

    private fun buildGroup(key: String, bucket: List<SocialEvent>): SocialFeedGroup {
        // For equal timestamps maxByOrNull returns the earliest in the bucket, which is the first
        // added.
        val latest = bucket.maxByOrNull { it.createdAt } ?: bucket.first()
        // actors holds distinct labels, not ids, and its size is passed on as the actor count.
        val actors = bucket.map(::actorLabel).distinct()
        val anonymousCount = bucket.count { it.actorAnonymous }
        val label = latest.type.label
        val title = when {
            latest.type == SocialEventType.SYSTEM && bucket.size > 1 -> "${bucket.size} 条系统通知"
            latest.type == SocialEventType.SYSTEM -> latest.targetTitle.ifBlank { label }
            actors.size == 1 -> "${actors.first()} $label"
            actors.size == 2 -> "${actors[0]}、${actors[1]} $label"
            else -> "${actors.first()} 等 ${actors.size} 人 $label"
        }
        // The group counts as read only when every event in it is read; priority is the highest in
        // the bucket, and the last field counts the MENTION events in it.
        return SocialFeedGroup(
            key,
            latest.type,
            latest.targetType,
            latest.targetId,
            latest.targetTitle,
            actors,
            actors.size,
            anonymousCount,
            bucket.map { it.id },
            bucket.size,
            latest.createdAt,
            bucket.all { it.read },
            title,
            previewOf(latest.preview),
            latest.routeOrDefault,
            bucket.maxOf { it.priority },
            bucket.count { it.type == SocialEventType.MENTION },
        )
    }

    private fun previewOf(value: String): String {
        val text = value.replace(Regex("\\s+"), " ").trim()
        // Whitespace runs become single spaces; a 100-character text is cut to 64 characters,
        // trailing spaces are trimmed, and "…" is added.
        return if (text.length <= 64) text else text.take(64).trimEnd() + "…"
    }

    /** 分页，页码从 1 开始；页码与页大小会被限制在有效范围内。 */
    fun page(
        filter: SocialFeedFilter = SocialFeedFilter(),
        page: Int = 1,
        pageSize: Int = 20,
    ): SocialFeedPage {
        val all = groups(filter)
        val size = pageSize.coerceIn(1, 50)
        // This is ceiling division: 45 groups with size 20 give 3 pages, and no groups give 0.
        val pages = if (all.isEmpty()) 0 else (all.size + size - 1) / size
        // max keeps the range non-empty, so an empty feed reports page 1; page 9 with 3 pages is
        // clamped to 3.
        val current = page.coerceIn(1, max(pages, 1))
        val items = all.drop((current - 1) * size).take(size)
        // eventCount covers every matching group, not just this page, while the unread figure
        // below ignores the filter.
        val eventCount = all.sumOf { it.count }
        return SocialFeedPage(
            items,
            current,
            size,
            all.size,
            eventCount,
            current < pages,
            unreadCount(),
        )
    }

    /** 最近 days 天的通知组按日期分组，日期倒序。 */
    fun digest(days: Int = 7): List<SocialDigest> {
        // days below 1 count as 1, and events are cut at since before grouping, so a group only
        // holds events from the window.
        val since = now.minusDays(max(days, 1).toLong())
        val scoped = groups(SocialFeedFilter(since = since))
        return scoped
            .groupBy { it.latestAt.toLocalDate() }
            .toList()
            .sortedByDescending { it.first }
            .map { (date, items) ->
                SocialDigest(
                    date,
                    items.sortedByDescending { it.latestAt },
                    items.sumOf { it.count },
                    items.count { !it.read },
                    items.sumOf { it.mentions },
                )
            }
    }

    /* ---------------- 已读/未读状态迁移（不修改当前实例） ---------------- */

    fun markRead(eventId: String): FeedMutation {
        // The lookup searches all events, including hidden ones, so this can mark an event read
        // even though no visible group shows it.
        val event = events.firstOrNull { it.id == eventId }
            ?: return FeedMutation(this, false, "通知不存在")
        if (event.read) return FeedMutation(this, false, "已经是已读", 0)
        val next = events.map { if (it.id == eventId) it.copy(read = true) else it }
        return FeedMutation(copy(events = next), true, "已读", 1)
    }

    fun toggleRead(eventId: String): FeedMutation {
        val event = events.firstOrNull { it.id == eventId }
            ?: return FeedMutation(this, false, "通知不存在")
        val next = events.map { if (it.id == eventId) it.copy(read = !it.read) else it }
        // The message comes from the state before the flip: a read event gives the "mark unread"
        // text.
        return FeedMutation(copy(events = next), true, if (event.read) "标为未读" else "标为已读", 1)
    }

    fun markAllRead(): FeedMutation {
        val changed = events.count { e -> visible(e) && !e.read }
        if (changed == 0) return FeedMutation(this, false, "没有未读通知", 0)
        // Already-read visible events are copied with read set again, but changed only counts the
        // ones that were unread.
        val next = events.map { if (visible(it)) it.copy(read = true) else it }
        return FeedMutation(copy(events = next), true, "已全部标记为已读", changed)
    }

    fun markTypeRead(type: SocialEventType): FeedMutation {
        val changed = events.count { e -> visible(e) && !e.read && e.type == type }
        if (changed == 0) return FeedMutation(this, false, "没有未读的${type.label}", 0)
        val next = events.map { if (visible(it) && it.type == type) it.copy(read = true) else it }
        return FeedMutation(copy(events = next), true, "已读 ${type.label}", changed)
    }

    fun markGroupRead(groupKey: String): FeedMutation {
        // The key must come from an unfiltered groups() call, because under a filter a bucket can
        // start at a different event and get a different key.
        val group = groups().firstOrNull { it.key == groupKey }
            ?: return FeedMutation(this, false, "通知组不存在")
        val ids = group.eventIds.toSet()
        val changed = events.count { it.id in ids && !it.read }
        if (changed == 0) return FeedMutation(this, false, "已经是已读", 0)
        val next = events.map { if (it.id in ids) it.copy(read = true) else it }
        return FeedMutation(copy(events = next), true, "已读", changed)
    }

    /** 截至 cutoff（含）的可见通知统一标已读。 */
    fun readThrough(cutoff: LocalDateTime): FeedMutation {
        // cutoff is inclusive because of the negated isAfter.
        val changed = events.count { e ->
            visible(e) && !e.read && !e.createdAt.isAfter(cutoff)
        }
        if (changed == 0) return FeedMutation(this, false, "没有需要标记的通知", 0)
        val next = events.map { e ->
            if (visible(e) && !e.createdAt.isAfter(cutoff)) e.copy(read = true) else e
        }
        return FeedMutation(copy(events = next), true, "已读 $changed 条", changed)
    }

    /* ----------------------------- 统计与洞察 ----------------------------- */

    fun stats(): SocialFeedStats {
        val visible = events.filter { visible(it) }
        // The oldest-unread field is null when nothing is unread; the today count compares only
        // the date part with now.
        return SocialFeedStats(
            visible.size,
            visible.count { !it.read },
            visible.count { it.type == SocialEventType.MENTION && !it.read },
            visible.count { it.type == SocialEventType.JOIN && !it.read },
            visible.count { it.type == SocialEventType.MATCH && !it.read },
            visible.filter { !it.read }.minOfOrNull { it.createdAt },
            groups().size,
            visible.count { it.createdAt.toLocalDate() == now.toLocalDate() },
            visible.count { !it.read && it.priority >= 2 },
        )
    }

    /** 用前 limit 个未读通知组的标题拼成一句话。 */
    fun summaryLine(limit: Int = 2): String {
        val unread = groups(SocialFeedFilter(onlyUnread = true))
        if (unread.isEmpty()) return "没有未读通知"
        // A limit of 0 yields an empty string, not the no-unread message.
        return unread.take(limit).joinToString("；") { it.title }
    }

    /** 优先级不低于 2 的未读通知组。 */
    fun highPriority(): List<SocialFeedGroup> =
        groups().filter { !it.read && it.priority >= 2 }

    /** 同一目标的全部通知组。 */
    fun byTarget(targetType: String, targetId: String): List<SocialFeedGroup> =
        groups().filter { it.targetType == targetType && it.targetId == targetId }

    /** 某目标最新的通知组。 */
    fun latestFor(targetType: String, targetId: String): SocialFeedGroup? =
        byTarget(targetType, targetId).maxByOrNull { it.latestAt }

    /** 丢弃 days 天之前且已读的条目。 */
    fun pruneOlderThan(days: Int): NotificationFeed {
        // Only read events at or before the cutoff are dropped; unread events stay whatever their
        // age.
        val cutoff = now.minusDays(max(days, 1).toLong())
        return copy(events = events.filter { it.createdAt.isAfter(cutoff) || !it.read })
    }

    /**
     * Adding a type already muted or removing one not muted leaves the set unchanged.
     */
    fun withMuted(type: SocialEventType, muted: Boolean = true): NotificationFeed =
        copy(mutedTypes = if (muted) mutedTypes + type else mutedTypes - type)

    fun withBlocked(actorId: String, blocked: Boolean = true): NotificationFeed =
        copy(blockedActors = if (blocked) blockedActors + actorId else blockedActors - actorId)

    /**
     * Every derived feed passes through the constructor, so the events list is deduplicated again
     * by id.
     */
    private fun copy(
        events: List<SocialEvent> = this.events,
        now: LocalDateTime = this.now,
        viewerId: String = this.viewerId,
        mutedTypes: Set<SocialEventType> = this.mutedTypes,
        blockedActors: Set<String> = this.blockedActors,
        aggregate: Boolean = this.aggregate,
    ): NotificationFeed = NotificationFeed(
        events = events,
        now = now,
        viewerId = viewerId,
        mutedTypes = mutedTypes,
        blockedActors = blockedActors,
        aggregate = aggregate,
    )
}
