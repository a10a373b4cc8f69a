/*
 * Answers queries over a snapshot of study materials and produces edited copies of it. Every edit
 * returns a new list and leaves items untouched, so callers build a new library to see the change.
 * search narrows candidates through filter with the keyword cleared and keeps those containing
 * every query token. It scores each field through weigh, then sorts by title hit, score and update
 * time. Statistics, grouping, related and suggestTags read items directly, and displayScore rounds
 * a hit's score into 0..100.
 */
package com.cyrovio.schedule.core.data.study

import kotlin.math.roundToInt
import kotlin.math.ln

/** 展示用得分：四舍五入并限制在 0..100。 */
fun MaterialHit.displayScore(): Int = score.roundToInt().coerceIn(0, 100)

/**
 * 资料库（纯函数、无领域/状态）。接收一批资料，提供：全文检索、多维筛选、分组/聚合统计、
 * 收藏/标签管理、相关推荐、自动标签建议。所有变更返回新列表，遵循不可变数据风格。
 */
class MaterialLibrary(materials: List<StudyMaterial>) {

    // Copied from the constructor argument, so later changes to that list do not reach the
    // library.
    val items: List<StudyMaterial> = materials.toList()

    // Returns the first match if ids repeat, and null when none matches.
    fun byId(id: String): StudyMaterial? = items.firstOrNull { it.id == id }

    /** 全部课程名（去重、排序），供筛选用 */
    fun courses(): List<String> = items.map { it.courseName }.filter { it.isNotBlank() }.distinct().sorted()

    /** 各资料种类的数量 */
    fun kinds(): List<Pair<MaterialKind, Int>> =
        items.groupingBy { it.kind }.eachCount().toList().sortedByDescending { it.second }

    /** 全部标签及使用频次（按频次降序，同频次按名称） */
    fun allTags(): List<TagUsage> =
        items.flatMap { it.tags }
            .groupingBy { it }
            .eachCount()
            .map { TagUsage(it.key, it.value) }
            .sortedWith(compareByDescending<TagUsage> { it.count }.thenBy { it.name })

    /** 收藏的资料 */
    fun favorites(): List<StudyMaterial> = items.filter { it.favorite }

    /** 尚未阅读的资料 */
    fun unread(): List<StudyMaterial> = items.filter { it.readState == MaterialReadState.UNREAD }

    /** 最近更新 */
    fun recentlyUpdated(limit: Int = 10): List<StudyMaterial> =
        items.sortedByDescending { it.updatedAt }.take(limit.coerceAtLeast(0))

    /** 最近添加 */
    fun recentlyAdded(limit: Int = 10): List<StudyMaterial> =
        items.sortedByDescending { it.addedAt }.take(limit.coerceAtLeast(0))

    // ===================== 收藏 / 标签 / 阅读状态 =====================

    fun update(id: String, transform: (StudyMaterial) -> StudyMaterial): List<StudyMaterial> =
        items.map { if (it.id == id) transform(it) else it }

    // updatedAt is kept as it was, so favoriting does not move an item in recentlyUpdated.
    fun toggleFavorite(id: String): List<StudyMaterial> =
        update(id) { it.copy(favorite = !it.favorite, updatedAt = it.updatedAt) }

    fun setReadState(id: String, state: MaterialReadState): List<StudyMaterial> =
        update(id) { it.copy(readState = state) }

    /** 评分：0-5，越界会被截断到合法范围。 */
    fun setRating(id: String, rating: Int): List<StudyMaterial> =
        update(id) { it.copy(rating = rating.coerceIn(0, 5)) }

    /** 给资料打标签（去重去空白）。 */
    fun addTag(id: String, tag: String): List<StudyMaterial> {
        val clean = tag.trim()
        // A blank tag returns items unchanged.
        if (clean.isEmpty()) return items
        // distinct keeps the existing order and drops the new tag if it is already present.
        return update(id) { it.copy(tags = (it.tags + clean).distinct()) }
    }

    /** 移除资料上的某个标签。 */
    fun removeTag(id: String, tag: String): List<StudyMaterial> =
        update(id) { m -> m.copy(tags = m.tags.filterNot { it == tag }) }

    /** 重命名标签（跨全库生效）。 */
    fun renameTag(old: String, new: String): List<StudyMaterial> {
        val a = old.trim(); val b = new.trim()
        // Blank names or a rename to the same name return items unchanged.
        if (a.isEmpty() || b.isEmpty() || a == b) return items
        // Renaming onto a tag the material already has merges the two, so tags [a, b] with a
        // renamed to b become [b].
        return items.map { m ->
            if (a !in m.tags) m else m.copy(tags = m.tags.map { if (it == a) b else it }.distinct())
        }
    }

    /** 删除标签（从全库所有资料中移除该标签）。 */
    fun deleteTag(tag: String): List<StudyMaterial> =
        items.map { m -> m.copy(tags = m.tags.filterNot { it == tag }) }

    // ============= 批量管理（纯函数，返回新列表） =============

    /** 批量设置/取消收藏。 */
    fun batchFavorite(ids: List<String>, favorite: Boolean = true): List<StudyMaterial> {
        // Ids not present in the library are ignored.
        val set = ids.toSet()
        return items.map { if (it.id in set) it.copy(favorite = favorite) else it }
    }

    /** 批量打标签（每个资料都加上该标签，去重去空白）。 */
    fun batchTag(ids: List<String>, tag: String): List<StudyMaterial> {
        val clean = tag.trim(); if (clean.isEmpty()) return items
        val set = ids.toSet()
        // An id listed twice has no extra effect, since ids become a set.
        return items.map { if (it.id in set) it.copy(tags = (it.tags + clean).distinct()) else it }
    }

    /** 批量删除资料。 */
    fun batchRemove(ids: List<String>): List<StudyMaterial> {
        // Unknown ids are ignored, and the remaining items keep their order.
        val set = ids.toSet(); return items.filterNot { it.id in set }
    }

    // ===================== 全文检索（加权排序） =====================

    /**
     * 全文检索：每个资料按各字段命中次数加权求分（标题 > 标签 > 课程 > 作者 > 正文），
     * 命中标题额外置顶。keyword 可来自 [query] 也可来自 [filter.keyword]。
     * 纯函数：同索引 + 同 query → 同排序。
     */
    fun search(query: String, filter: MaterialFilter = MaterialFilter()): List<MaterialHit> {
        // query takes precedence, and filter.keyword is used only when query is blank.
        val q = (query.ifBlank { filter.keyword })
        val tokens = StudyText.queryTokens(q)
        // The keyword is cleared so filter applies only the structured criteria. The tokens are
        // handled below for matching and scoring.
        val candidates = filter(filter.copy(keyword = "")) // 先按结构化条件粗筛
        if (tokens.isEmpty()) {
            // With no tokens, every candidate comes back in library order with score 0 and a
            // snippet built without tokens.
            return candidates.map { MaterialHit(it, 0.0, StudyText.snippet(it.body, emptyList()), emptySet()) }
        }
        val scored = candidates.mapNotNull { m ->
            val all = StudyText.tokens(m.searchableText()).toSet()
            if (!tokens.all { it in all }) return@mapNotNull null   // AND 语义：必须命中全部词元
            val matched = linkedSetOf<String>()
            var s = 0.0
            s += weigh(tokens, matched, m.title, 6.0, "title")
            s += weigh(tokens, matched, m.tags.joinToString(" "), 4.0, "tag")
            s += weigh(tokens, matched, m.courseName, 3.0, "course")
            s += weigh(tokens, matched, m.author, 2.0, "author")
            s += weigh(tokens, matched, m.body, 1.0, "body")
            // A material is dropped when the tokens occur in searchableText but none of the five
            // weighed fields gets a hit.
            if (matched.isEmpty()) null
            else {
                // 收藏微幅加权
                val bonus = if (m.favorite) 1.5 else 0.0
                // The snippet comes from the body, or from the title when the body is blank.
                val source = m.body.ifBlank { m.title }
                MaterialHit(m, s + bonus, StudyText.snippet(source, tokens), matched)
            }
        }
        // 主键：标题命中置顶 → 文本相关度降序 → 最近更新降序（纯函数、稳定）
        return scored
            .sortedWith(
                compareByDescending<MaterialHit> { it.titleMatched }
                    .thenByDescending { it.score }
                    .thenByDescending { it.material.updatedAt },
            )
    }

    /** 计算某字段的加权得分；命中则把字段名记入 matched。词频取对数。 */
    private fun weigh(
        tokens: List<String>, matched: MutableSet<String>, field: String, weight: Double, name: String,
    ): Double {
        // A non-positive count for this field leaves matched untouched and adds nothing.
        val hits = StudyText.hitCount(field, tokens)
        if (hits <= 0) return 0.0
        matched += name
        // Frequency is damped by the natural log: one title hit gives 6.0, and three give 6 × (1 +
        // ln 3) ≈ 12.6.
        return weight * (1.0 + ln(hits.toDouble()))
    }

    // ===================== 多维筛选 =====================

    fun filter(filter: MaterialFilter): List<StudyMaterial> {
        val tokens = StudyText.queryTokens(filter.keyword)
        return items.filter { m ->
            if (filter.course != null && m.courseName != filter.course) return@filter false
            if (filter.kind != null && m.kind != filter.kind) return@filter false
            // Sharing any one listed tag is enough; the tags are not all required.
            if (filter.tags.isNotEmpty() && m.tags.none { it in filter.tags }) return@filter false
            if (filter.favoritesOnly && !m.favorite) return@filter false
            if (filter.readState != null && m.readState != filter.readState) return@filter false
            // Keyword tokens are checked through StudyText.matches on the combined searchable
            // text.
            if (tokens.isNotEmpty() && !StudyText.matches(m.searchableText(), tokens)) return@filter false
            true
        }
    }

    // ===================== 相关推荐 / 标签建议 =====================

    /**
     * 相关推荐：按"共同标签 + 同课程 + 同种类"加权，剔除自身，取前 [limit]。
     */
    fun related(id: String, limit: Int = 5): List<StudyMaterial> {
        // An unknown id yields an empty list.
        val target = byId(id) ?: return emptyList()
        return items.asSequence()
            .filter { it.id != id }
            .map { other ->
                val sharedTags = other.tags.count { it in target.tags }
                val sameCourse = other.courseName.isNotBlank() && other.courseName == target.courseName
                val sameKind = other.kind == target.kind
                // Two shared tags, the same course and a different kind give 6 + 2 = 8, and
                // materials scoring 0 are dropped. Blank course names never count as the same
                // course.
                val score = (sharedTags * 3) + (if (sameCourse) 2 else 0) + (if (sameKind) 1 else 0)
                other to score
            }
            .filter { it.second > 0 }
            .toList()
            .sortedWith(compareByDescending<Pair<StudyMaterial, Int>> { it.second }
                .thenByDescending { it.first.updatedAt })
            .take(limit.coerceAtLeast(0))
            .map { it.first }
    }

    /**
     * 自动标签建议：从资料正文与标题的高频词（长度至少 2）中抽取，去掉已存在的标签。
     */
    fun suggestTags(materialId: String, limit: Int = 5): List<String> {
        val target = byId(materialId) ?: return emptyList()
        val existing = target.tags.toSet()
        val freq = LinkedHashMap<String, Int>()
        // The title is tokenized together with the body, so a word used in both is counted from
        // both.
        for (t in StudyText.tokens(target.body + " " + target.title)) {
            // Skips one-character tokens and tags the material already carries.
            if (t.length < 2 || t in existing) continue
            freq[t] = (freq[t] ?: 0) + 1
        }
        // Most frequent words come first, with ties broken alphabetically.
        return freq.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit.coerceAtLeast(0))
            .map { it.key }
    }

    // ===================== 统计 =====================

    fun stats(): MaterialStats = MaterialStats(
        total = items.size,
        favorites = items.count { it.favorite },
        unread = items.count { it.readState == MaterialReadState.UNREAD },
        reading = items.count { it.readState == MaterialReadState.READING },
        tagCount = items.flatMap { it.tags }.distinct().size,
        courseCount = courses().size,
        averageRating = items.map { it.rating }.filter { it > 0 }.takeIf { it.isNotEmpty() }?.average(),
    )

    /** 按课程分组 */
    fun groupByCourse(): Map<String, List<StudyMaterial>> =
        items.groupBy { it.courseName.ifBlank { "未分类" } }

    /** 按种类分组 */
    fun groupByKind(): Map<MaterialKind, List<StudyMaterial>> = items.groupBy { it.kind }
}
