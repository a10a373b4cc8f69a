package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * 讨论区不可变引擎。构造时接收话题列表与固定 [now]；
 * 全部变更操作（回复/点赞/置顶/已读）返回**新的话题列表**。
 */
class DiscussionBoard(
    threads: List<DiscussionThread>,
    private val now: LocalDateTime,
) {
    val items: List<DiscussionThread> = threads.toList()

    fun byId(id: String): DiscussionThread? = items.firstOrNull { it.id == id }

    // ---------- 索引 ----------

    fun courses(): List<String> = items.map { it.courseName }.filter { it.isNotBlank() }.distinct().sorted()

    /** 全部标签及其出现次数（按出现频次降序）。 */
    fun tags(): List<Pair<String, Int>> =
        items.flatMap { it.tags }.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }

    // ---------- 未读 ----------

    fun unreadCount(): Int = items.sumOf { unreadPosts(it).size }

    /** 含有未读回复（按 [DiscussionThread.lastReadAt] 判定）的话题。 */
    fun unreadThreads(): List<DiscussionThread> = items.filter { unreadPosts(it).isNotEmpty() }

    fun unreadPosts(thread: DiscussionThread): List<DiscussionPost> {
        val read = thread.lastReadAt
        return thread.posts.filter { read == null || it.createdAt.isAfter(read) }
    }

    fun unreadCountOf(threadId: String): Int = byId(threadId)?.let { unreadPosts(it).size } ?: 0

    // ---------- 排序 ----------

    /** 默认排序：置顶优先 → 最新（最近活动在前）。 */
    fun sortedThreads(): List<DiscussionThread> =
        items.sortedWith(compareByDescending<DiscussionThread> { it.pinned }.thenByDescending { it.lastPost?.createdAt ?: it.createdAt })

    /** 「最热」热度分：(回复*3+点赞)*时间衰减（按最近活动计）；置顶额外加 20 分。 */
    fun hotThreads(limit: Int = 10): List<DiscussionThread> {
        val scored = items.map { t ->
            val ageHours = ChronoUnit.HOURS.between(t.lastPost?.createdAt ?: t.createdAt, now)
                .coerceAtLeast(0L)
            val decay = 1.0 / (1.0 + ageHours / 72.0)
            val raw = (t.replyCount * 3 + t.likeCount) * decay
            val score = raw + if (t.pinned) 20.0 else 0.0
            t to score
        }
        return scored.sortedByDescending { it.second }.take(limit.coerceAtLeast(0)).map { it.first }
    }

    // ---------- 变更（返回新列表） ----------

    fun updateThread(threadId: String, transform: (DiscussionThread) -> DiscussionThread): List<DiscussionThread> =
        items.map { if (it.id == threadId) transform(it) else it }

    fun reply(threadId: String, author: String, body: String, replyToId: String? = null,
              postId: String = "post-$threadId-${now.toEpochSecond(ZoneOffset.UTC)}"): List<DiscussionThread> =
        updateThread(threadId) { t ->
            val post = DiscussionPost(
                id = postId, threadId = threadId, author = author, body = body,
                createdAt = now, replyToId = replyToId,
            )
            t.copy(posts = t.posts + post)
        }

    fun deletePost(threadId: String, postId: String): List<DiscussionThread> =
        updateThread(threadId) { t ->
            // 删除目标及其所有后代楼层
            val toRemove = mutableSetOf(postId)
            var changed = true
            while (changed) {
                changed = false
                t.posts.forEach { p ->
                    if (p.replyToId != null && p.replyToId in toRemove && p.id !in toRemove) {
                        toRemove += p.id; changed = true
                    }
                }
            }
            t.copy(posts = t.posts.filter { it.id !in toRemove })
        }

    fun editPost(threadId: String, postId: String, body: String): List<DiscussionThread> =
        updateThread(threadId) { t ->
            t.copy(posts = t.posts.map { if (it.id == postId) it.copy(body = body, edited = true) else it })
        }

    fun like(threadId: String, postId: String): List<DiscussionThread> =
        updateThread(threadId) { t ->
            t.copy(posts = t.posts.map { p ->
                if (p.id != postId) p else if (p.likedByMe)
                    p.copy(likes = (p.likes - 1).coerceAtLeast(0), likedByMe = false)
                else p.copy(likes = p.likes + 1, likedByMe = true)
            })
        }

    fun pinPost(threadId: String, postId: String, pinned: Boolean = true): List<DiscussionThread> =
        updateThread(threadId) { t -> t.copy(posts = t.posts.map { if (it.id == postId) it.copy(pinned = pinned) else it }) }

    fun pinThread(threadId: String, pinned: Boolean = true): List<DiscussionThread> =
        updateThread(threadId) { it.copy(pinned = pinned) }

    fun toggleFavorite(threadId: String): List<DiscussionThread> =
        updateThread(threadId) { it.copy(favorite = !it.favorite) }

    fun setResolved(threadId: String, resolved: Boolean = true): List<DiscussionThread> =
        updateThread(threadId) { it.copy(resolved = resolved) }

    fun markRead(threadId: String, at: LocalDateTime = now): List<DiscussionThread> =
        updateThread(threadId) { it.copy(lastReadAt = at) }

    fun markAllRead(at: LocalDateTime = now): List<DiscussionThread> = items.map { it.copy(lastReadAt = at) }

    // ---------- 树 / 收折 ----------

    /** 按 replyToId 组装楼层树（节点带深度）。孤立回复（父被删）降级为顶层。 */
    fun buildTree(threadId: String): List<DiscussionNode> {
        val thread = byId(threadId) ?: return emptyList()
        val byParent = thread.posts.groupBy { it.replyToId }
        val visited = mutableSetOf<String>() // 防御成环导致栈溢出

        fun build(post: DiscussionPost, depth: Int): DiscussionNode {
            visited += post.id
            val children = (byParent[post.id] ?: emptyList()).sortedBy { it.createdAt }
                .mapNotNull { if (it.id in visited) null else build(it, depth + 1) }
            return DiscussionNode(post, depth, children)
        }

        val allIds = thread.posts.map { it.id }.toSet()
        val roots = thread.posts.filter { it.replyToId == null || it.replyToId !in allIds }
            .sortedBy { it.createdAt }
        return roots.map { build(it, 0) } +
            // 闭环/游离节点（replyToId 指向闭环成员或自指）未被根部触达：降级为顶层，避免丢失
            thread.posts.filter { it.id !in visited }.sortedBy { it.createdAt }.map { build(it, 0) }
    }

    fun topPosts(threadId: String, limit: Int = 20): List<DiscussionPost> {
        val thread = byId(threadId) ?: return emptyList()
        return thread.posts
            .sortedWith(compareByDescending<DiscussionPost> { it.pinned }.thenByDescending { it.likes }.thenBy { it.createdAt })
            .take(limit.coerceAtLeast(0))
    }

    fun contributors(threadId: String, limit: Int = 5): List<Pair<String, Int>> {
        val thread = byId(threadId) ?: return emptyList()
        return thread.posts.groupingBy { it.author }.eachCount().toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(limit.coerceAtLeast(0))
    }

    // ---------- 搜索 / 过滤 ----------

    /**
     * 全文搜索话题（标题/标签给高权，正文次之）。
     * 经 [StudyText]：全部 token 命中才返回（AND）+ 命中片段 +
     * 按 score 降序（同分按 createdAt 降）。
     */
    fun search(query: String, filter: DiscussionFilter = DiscussionFilter()): List<ThreadHit> {
        val tokens = StudyText.queryTokens(query.ifBlank { filter.keyword })
        val base = filterTopics(filter.copy(keyword = ""))
        if (tokens.isEmpty()) return base.map { ThreadHit(it, 0.0, it.title) }
        val out = mutableListOf<ThreadHit>()
        for (t in base) {
            val titleHits = StudyText.hitCount(t.title, tokens)
            val bodyText = t.posts.joinToString(" ") { it.body }
            val bodyHits = StudyText.hitCount(bodyText, tokens)
            val tagHits = StudyText.hitCount(t.tags.joinToString(" "), tokens)
            if (titleHits == 0 && bodyHits == 0 && tagHits == 0) continue
            // AND：每个 token 至少在标题/标签/正文之一命中
            val haystack = StudyText.tokens("${t.title} ${t.tags.joinToString(" ")} $bodyText").toSet()
            if (tokens.any { it !in haystack }) continue
            val score = titleHits * 5.0 + tagHits * 3.0 + bodyHits * 1.0
            // 片段优先取正文命中，否则取标题
            val src = t.posts.firstOrNull { StudyText.hitCount(it.body, tokens) > 0 }?.body ?: t.title
            out += ThreadHit(t, score, StudyText.snippet(src, tokens))
        }
        return out.sortedWith(compareByDescending<ThreadHit> { it.score }.thenByDescending { it.thread.createdAt })
    }

    fun filterTopics(filter: DiscussionFilter): List<DiscussionThread> {
        val kw = StudyText.queryTokens(filter.keyword)
        return items.filter { t ->
            when {
                filter.course != null && t.courseName != filter.course -> false
                filter.onlyUnread && unreadPosts(t).isEmpty() -> false
                filter.onlyFavorites && !t.favorite -> false
                filter.onlyResolved && !t.resolved -> false
                filter.tag != null && filter.tag !in t.tags -> false
                kw.isNotEmpty() && !StudyText.matches(
                    "${t.title} ${t.tags.joinToString(" ")} ${t.posts.joinToString(" ") { it.body }}", kw,
                ) -> false
                else -> true
            }
        }
    }

    /** 过滤 + 排序一站式。 */
    fun query(filter: DiscussionFilter, sort: DiscussionSort): List<DiscussionThread> {
        val filtered = filterTopics(filter)
        return when (sort) {
            DiscussionSort.HOT -> hotThreads(Int.MAX_VALUE).filter { t -> filtered.any { it.id == t.id } }
            DiscussionSort.NEWEST -> filtered.sortedWith(
                compareByDescending<DiscussionThread> { it.pinned }.thenByDescending { it.lastPost?.createdAt ?: it.createdAt })
            DiscussionSort.REPLY -> filtered.sortedWith(
                compareByDescending<DiscussionThread> { it.replyCount }.thenByDescending { it.pinned })
            DiscussionSort.UNREAD -> filtered.sortedWith(
                compareByDescending<DiscussionThread> { unreadPosts(it).size }.thenByDescending { it.pinned })
        }
    }

    fun stats(): DiscussionStats = DiscussionStats(
        topics = items.size,
        posts = items.sumOf { it.posts.size },
        replies = items.sumOf { it.replyCount },
        likes = items.sumOf { it.likeCount },
        unread = unreadCount(),
        resolved = items.count { it.resolved },
    )
}
