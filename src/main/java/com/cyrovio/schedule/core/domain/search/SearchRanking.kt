/*
 * Ranks documents from a SearchIndex against a query and returns scored hits with highlight
 * ranges. search parses the raw text and hands off to rank. rank intersects the candidate sets of
 * the positive clauses and drops documents that match any negated clause. analyzeDoc then scores
 * each field by its best match quality and collects highlights, and rank adds a recency boost and
 * sorts the hits. Highlights are found in normalized text, mapped back to raw-string offsets
 * through NormalizedText, and merged per field. The object holds only constants, so each call
 * builds its own views and keeps no state between calls.
 */
package com.cyrovio.schedule.core.domain.search

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/**
 * 搜索/排序内核
 *
 * 枚举式候选 + 加权打分 + 模糊匹配 + 近期日期加分
 * + 高亮范围 + 可解释命中。**不引入平台依赖**。
 *
 * 打分语义（逐字段，取最优）：
 *   field_score = field.weight * max(
 *       PHRASE  3 : 紧凑化查询串 ⊂ 紧凑化字段
 *       TOKENS  2 : 核心词全部命中字段 token（全包含）
 *       PREFIX  1.5 : 每个核心词都是某个字段 token 的前缀
 *       FUZZY   1.0 : 每个核心词（≥3 字符）都与某个字段 token 纠错相等
 *   )
 * 文档 score = Σ field_score + recency。AND 跨多子句。
 */
object SearchRanking {
    /**
     * Tiers are tried from highest to lowest, and quality returns the first one that holds, so a
     * field never scores two tiers at once.
     */
    const val PHRASE_QUALITY = 3.0
    const val TOKENS_QUALITY = 2.0
    const val PREFIX_QUALITY = 1.5
    const val FUZZY_QUALITY = 1.0

    /** 近期事件加分步长：日期越接近今天得分越高（线性衰减至视界）。 */
    const val RECENCY_STEP = 0.2
    /**
     * With step 0.2 and a 30-day horizon, an event dated today gets 6.0 and one 30 or more days
     * away gets 0.
     */
    const val RECENCY_HORIZON_DAYS = 30L

    /**
     * Caps the number of occurrences that scanOccurrences records for one needle.
     */
    private const val MAX_RANGES_PER_TOKEN = 8
    /**
     * Checked before each query token in rangesFor, not before each range, so one token's ranges
     * can carry the list past this count.
     */
    private const val MAX_RANGES_PER_FIELD = 48

    /** 解析原始查询字符串并排序。 */
    fun search(index: SearchIndex, text: String, today: LocalDate = LocalDate.now()): List<SearchHit> =
        rank(index, SearchQuery.parse(text), today)

    /**
     * 用已解析的查询排序。正向约束（类型/周/文本）取交集——集合空即返回空；
     * 无正向约束时以全部文档为候选；否定约束只从候选中剔除，绝不扩大候选；
     * 每个正向文本子句须在文档中匹配。
     */
    fun rank(index: SearchIndex, query: SearchQuery, today: LocalDate = LocalDate.now()): List<SearchHit> {
        // An empty query yields no hits rather than every document.
        if (query.isEmpty) return emptyList()
        val positive = query.clauses.filter { !it.negated }
        val negative = query.clauses.filter { it.negated }
        val textClauses = positive.filterIsInstance<SearchClause.Text>()
            .map { TermClause(it, termView(it.text)) }

        // 1. 正向交集候选（空集即停）
        var seed: MutableSet<String>? = null
        // Type, week and text clauses are intersected in order, and the loop stops at the first
        // empty result.
        for (clause in positive) {
            val matched = positiveCandidates(index, clause)
            if (matched.isEmpty()) return emptyList()
            val current = seed
            // The first clause's set is copied into a mutable set, and each later clause narrows
            // it in place.
            if (current == null) seed = matched.toMutableSet() else current.retainAll(matched)
            if (seed!!.isEmpty()) return emptyList()
        }
        // seed stays null only when there are no positive clauses, and only then is every indexed
        // id a candidate.
        val seedIds = seed?.toList() ?: index.ids()

        // 2. 否定过滤 + 一致性护栏 + 打分
        val hits = ArrayList<SearchHit>(seedIds.size)
        for (id in seedIds) {
            // Ids whose document can no longer be fetched are skipped.
            val doc = index.get(id) ?: continue
            if (negative.any { matchesClause(doc, it) }) continue
            val analysis = analyzeDoc(doc, textClauses)
            // Index recall is broad (exact, prefix or fuzzy on any token), so a candidate is kept
            // only if every text clause also reaches a quality above zero in some allowed field.
            if (!analysis.matchedAll) continue
            val recency = recencyBoost(doc, today)
            val score = analysis.fieldScores.values.sum() + recency
            hits.add(SearchHit(doc, score, analysis.fieldScores, analysis.highlights, recency))
        }
        // Equal scores are ordered by ascending doc id, so the output order is repeatable.
        return hits.sortedWith(compareByDescending<SearchHit> { it.score }.thenBy { it.doc.id })
    }

    // ---------- 词视图 ----------

    private class TermView(
        val compact: String,
        val tokens: List<String>,
        val core: List<String>
    )

    private fun termView(text: String): TermView {
        /**
         * Whitespace is stripped so that the phrase tier ignores spacing differences between the
         * query and the field.
         */
        val compact = SearchTokenizer.normalize(text).filterNot { it.isWhitespace() }
        val tokens = SearchTokenizer.tokens(text)
        val core = SearchTokenizer.coreTokens(text)
        return TermView(compact, tokens, core)
    }

    private class FieldView(
        val raw: String,
        val normalized: NormalizedText,
        val compact: String,
        val tokens: Set<String>
    )

    private fun fieldView(raw: String): FieldView {
        val normalized = SearchTokenizer.normalizeDetailed(raw)
        val compact = normalized.text.filterNot { it.isWhitespace() }
        /**
         * A blank field gets no tokens, so only the phrase tier could ever match it.
         */
        val tokens = if (raw.isBlank()) emptySet() else SearchTokenizer.tokens(raw).toSet()
        return FieldView(raw, normalized, compact, tokens)
    }

    /** 一个文本子句的词视图 + 其限定字段（无则任意字段）。 */
    private class TermClause(val clause: SearchClause.Text, val term: TermView)

    /** 匹配质量：0 不匹配、1 仅纠错、1.5 全部核心词为字段词前缀、2 全部核心词、3 整串。 */
    private fun quality(term: TermView, field: FieldView): Double {
        /**
         * A term that normalizes to nothing never matches, even though an empty string is
         * contained in every field.
         */
        if (term.compact.isEmpty()) return 0.0
        if (field.compact.contains(term.compact)) return PHRASE_QUALITY
        /**
         * The phrase check runs before this test, so a term with no core tokens can still score
         * 3.0 as a phrase.
         */
        if (term.core.isEmpty()) return 0.0
        val allExact = term.core.all { it in field.tokens }
        if (allExact) return TOKENS_QUALITY
        val allPrefix = term.core.all { core -> field.tokens.any { it.startsWith(core) } }
        if (allPrefix) return PREFIX_QUALITY
        /**
         * Every core token must be at least 3 characters and fuzzy-equal to some field token. A
         * single short core token rules out the fuzzy tier for the whole term.
         */
        val allFuzzy = term.core.all { core ->
            core.length >= 3 && field.tokens.any { SearchTokenizer.fuzzyEquals(core, it) }
        }
        return if (allFuzzy) FUZZY_QUALITY else 0.0
    }

    // ---------- 候选召回（枚举式） ----------

    private fun positiveCandidates(index: SearchIndex, clause: SearchClause): Set<String> =
        when (clause) {
            is SearchClause.Type -> index.docsOfType(clause.type).map { it.id }.toSet()
            is SearchClause.Week -> index.ids().filterTo(LinkedHashSet()) { id ->
                val doc = index.get(id) ?: return@filterTo false
                // Documents with null weeks never match a week clause.
                doc.weeks != null && clause.week in doc.weeks!!
            }
            is SearchClause.Text -> {
                val out = LinkedHashSet<String>()
                // The union of all three lookups per token makes recall permissive; analyzeDoc
                // later rejects documents that do not really match.
                for (token in SearchTokenizer.tokens(clause.text)) {
                    out.addAll(index.docsContaining(token, clause.field))
                    if (token.length >= 2) out.addAll(index.docsWithPrefix(token, clause.field))
                    if (token.length >= 3) out.addAll(index.docsFuzzy(token, clause.field))
                }
                out
            }
        }

    /** 否定子句是否匹配文档（不更新高亮/分）。文本子句要求质量达到 TOKENS_QUALITY。 */
    private fun matchesClause(doc: SearchDoc, clause: SearchClause): Boolean = when (clause) {
        is SearchClause.Type -> doc.type == clause.type
        is SearchClause.Week -> doc.weeks != null && clause.week in doc.weeks!!
        is SearchClause.Text -> {
            // The text view is rebuilt for each document here, unlike positive text clauses, which
            // are prepared once in rank.
            val term = termView(clause.text)
            if (term.compact.isEmpty()) {
                false
            } else {
                SearchField.entries.any { field ->
                    if (clause.field != null && clause.field != field) return@any false
                    // A negated text clause removes a document only on a phrase or all-core-token
                    // match, so prefix or fuzzy resemblance alone does not exclude it.
                    quality(term, fieldView(doc.fieldText(field))) >= TOKENS_QUALITY
                }
            }
        }
    }

    // ---------- 一致性护栏 + 逐字段打分 + 高亮 ----------

    private class DocAnalysis(
        val matchedAll: Boolean,
        val fieldScores: Map<SearchField, Double>,
        val highlights: List<Highlight>
    )

    /**
     * Each field's score is field.weight times the best quality of any clause allowed in that
     * field. For example, a phrase hit in a field of weight 2 adds 6.0. A clause counts as matched
     * if it scores in any field.
     */
    private fun analyzeDoc(doc: SearchDoc, clauses: List<TermClause>): DocAnalysis {
        /**
         * With no text clauses, every surviving candidate passes with no field scores and no
         * highlights.
         */
        if (clauses.isEmpty()) return DocAnalysis(true, emptyMap(), emptyList())
        val matchedClause = BooleanArray(clauses.size)
        val fieldScores = LinkedHashMap<SearchField, Double>()
        val highlights = ArrayList<Highlight>()
        for (field in SearchField.entries) {
            val view = fieldView(doc.fieldText(field))
            val fieldRanges = ArrayList<Highlight>()
            var bestQuality = 0.0
            for ((index, c) in clauses.withIndex()) {
                // Clauses restricted to another field neither score here nor mark themselves
                // matched.
                if (c.clause.field != null && c.clause.field != field) continue
                val quality = quality(c.term, view)
                if (quality > bestQuality) bestQuality = quality
                if (quality > 0.0) {
                    matchedClause[index] = true
                    fieldRanges.addAll(rangesFor(c.term, view, field))
                }
            }
            if (bestQuality > 0.0) fieldScores[field] = field.weight * bestQuality
            // Ranges from all clauses on this field are merged together, so overlapping highlights
            // from different clauses become one.
            highlights.addAll(mergeRanges(fieldRanges, view.raw.length, field))
        }
        return DocAnalysis(matchedClause.all { it }, fieldScores, highlights)
    }

    // ---------- 高亮范围 ----------

    private fun rangesFor(term: TermView, field: FieldView, fieldType: SearchField): List<Highlight> {
        if (field.raw.isEmpty()) return emptyList()
        val out = ArrayList<Highlight>()
        for (token in term.tokens) {
            if (out.size >= MAX_RANGES_PER_FIELD) break
            collectTokenRanges(token, field, fieldType, out)
        }
        // The initials fallback runs only when no token produced any exact, prefix or fuzzy range.
        if (out.isEmpty()) collectInitialRanges(term, field, fieldType, out)
        return out
    }

    /** 精确 -> 前缀 -> 纠错 三级找到即停。 */
    private fun collectTokenRanges(
        token: String,
        field: FieldView,
        fieldType: SearchField,
        out: MutableList<Highlight>
    ) {
        // Exact occurrences are plain substring hits in the normalized text, so they need not sit
        // on token boundaries.
        if (scanOccurrences(field, fieldType, token, out) > 0) return
        // Only field tokens strictly longer than the query token are tried here, since an equal
        // one would already have been found by the exact scan.
        for (candidate in field.tokens) {
            if (candidate.length > token.length && candidate.startsWith(token)) {
                if (scanOccurrences(field, fieldType, candidate, out) > 0) return
            }
        }
        for (candidate in field.tokens) {
            if (SearchTokenizer.fuzzyEquals(token, candidate)) {
                if (scanOccurrences(field, fieldType, candidate, out) > 0) return
            }
        }
    }

    /** 在规范化串中扫描 needle 的出现（至多 MAX_RANGES_PER_TOKEN 处），归一坐标 -> 原串坐标。返回找到的个数。 */
    private fun scanOccurrences(
        field: FieldView,
        fieldType: SearchField,
        needle: String,
        out: MutableList<Highlight>
    ): Int {
        if (needle.isEmpty()) return 0
        val normalizedText = field.normalized.text
        var added = 0
        var from = 0
        // Searching resumes past the end of each hit, so matches do not overlap: "aa" in "aaaa" is
        // found at 0 and 2 only.
        while (added < MAX_RANGES_PER_TOKEN) {
            val hit = normalizedText.indexOf(needle, from)
            if (hit < 0) break
            addRange(field, fieldType, out, hit, hit + needle.length)
            added++
            from = hit + maxOf(1, needle.length)
        }
        return added
    }

    /** 即时缩写无词边界：连续 CJK 段首字母命中，或整字段首字母命中（高亮首个到最后一个汉字）。 */
    private fun collectInitialRanges(
        term: TermView,
        field: FieldView,
        fieldType: SearchField,
        out: MutableList<Highlight>
    ) {
        // Offsets here are in normalized text. addRange converts them to raw offsets.
        val text = field.normalized.text
        var segmentStart = 0
        while (segmentStart < text.length && out.size < MAX_RANGES_PER_FIELD) {
            if (!SearchTokenizer.isCjk(text[segmentStart])) {
                segmentStart++
                continue
            }
            var segmentEnd = segmentStart
            while (segmentEnd < text.length && SearchTokenizer.isCjk(text[segmentEnd])) segmentEnd++
            if (segmentEnd - segmentStart >= 2) {
                val initials = SearchTokenizer.initials(text.substring(segmentStart, segmentEnd))
                // A segment qualifies when its initials have at least 2 characters, include a
                // lowercase ASCII letter, and some ASCII-only query token is their prefix or
                // fuzzy-equals them.
                if (initials.length >= 2 && initials.any { it in 'a'..'z' } &&
                    term.tokens.any { token ->
                        SearchTokenizer.isAsciiOnly(token) &&
                            (initials.startsWith(token) || SearchTokenizer.fuzzyEquals(token, initials))
                    }
                ) {
                    // 匹配整段 CJK（初始由段内全部字符生成 -> 覆盖完整）
                    addRange(field, fieldType, out, segmentStart, segmentEnd)
                }
            }
            // Jumping to the segment end skips the rest of the CJK run, so each run is tested
            // once.
            segmentStart = segmentEnd
        }
        // Only when no single segment matched are the initials of the whole field tried.
        if (out.isEmpty()) {
            val initials = SearchTokenizer.initials(text)
            if (initials.length >= 2 && term.tokens.any { token ->
                    SearchTokenizer.isAsciiOnly(token) &&
                        (initials.startsWith(token) || SearchTokenizer.fuzzyEquals(token, initials))
                }
            ) {
                // 高亮从首个汉字到最后一个汉字
                val first = text.indexOfFirst { SearchTokenizer.isCjk(it) }
                val last = text.indexOfLast { SearchTokenizer.isCjk(it) }
                // The range spans from the first to the last CJK character, including any non-CJK
                // characters between them.
                if (first >= 0 && last >= first) addRange(field, fieldType, out, first, last + 1)
            }
        }
    }

    private fun addRange(
        field: FieldView,
        fieldType: SearchField,
        out: MutableList<Highlight>,
        normalizedStart: Int,
        normalizedEnd: Int
    ) {
        // Ranges that are empty, reversed or outside the normalized text are silently dropped, as
        // are mapped ranges that fall outside the raw string.
        if (normalizedStart >= 0 && normalizedEnd > normalizedStart &&
            normalizedEnd <= field.normalized.text.length
        ) {
            val start = field.normalized.sourceStart(normalizedStart)
            val end = field.normalized.sourceEnd(normalizedEnd)
            if (start >= 0 && end > start && end <= field.raw.length) {
                out.add(Highlight(fieldType, start, end))
            }
        }
    }

    /** 丢弃越界范围，合并重叠/相邻高亮。 */
    private fun mergeRanges(
        ranges: List<Highlight>,
        rawLength: Int,
        field: SearchField
    ): List<Highlight> {
        // Ranges for other fields or outside the raw length are discarded before sorting by start,
        // then end.
        val sorted = ranges
            .filter { it.field == field && it.start >= 0 && it.end > it.start && it.end <= rawLength }
            .sortedWith(compareBy({ it.start }, { it.end }))
        if (sorted.isEmpty()) return emptyList()
        val merged = ArrayList<Highlight>(sorted.size)
        for (range in sorted) {
            val last = merged.lastOrNull()
            when {
                last == null -> merged.add(range)
                // Overlapping or touching ranges join: [0,3) and [3,5) become [0,5), while [0,3)
                // and [4,6) stay apart.
                range.start <= last.end -> {
                    if (range.end > last.end) {
                        merged[merged.lastIndex] = last.copy(end = range.end)
                    }
                }
                else -> merged.add(range)
            }
        }
        return merged
    }

    // ---------- 近期加分 ----------

    private fun recencyBoost(doc: SearchDoc, today: LocalDate): Double {
        // Only events with a date get a boost, so notes and other types rank on text alone.
        if (doc.type != SearchDocType.EVENT) return 0.0
        val date = doc.date ?: return 0.0
        // The absolute distance lets past and future dates score alike. At 5 days away, (30 - 5) *
        // 0.2 = 5.0.
        val daysAway = abs(ChronoUnit.DAYS.between(date, today))
        return if (daysAway > RECENCY_HORIZON_DAYS) 0.0
        else (RECENCY_HORIZON_DAYS - daysAway) * RECENCY_STEP
    }
}
