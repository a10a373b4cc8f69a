/*
 * Holds a snapshot of study notes, answers queries on it and builds new note lists from it without
 * ever changing that snapshot. Every edit goes through updateNote, which maps the snapshot and
 * rewrites only notes whose id matches, so a caller chaining edits must build a new NoteEditor
 * from each returned list. Section ids take the form "<noteId>-s<n>": nextSectionId assigns them
 * for single inserts, and autoOutline renumbers them from the sections that parseOutline produces.
 * Search ranks hits by weighted counts, and the export methods render a note found by byId,
 * returning an empty string for an unknown id.
 */
package com.cyrovio.schedule.core.data.study

/**
 * 结构化笔记编辑器。
 *
 * 不依赖任何框架：传入一组 [StudyNote]，通过纯函数式的增删改
 * 返回新的列表。
 * 同时提供：标签体系、全文/智能搜索、收藏置顶、笔记联动、大纲导出。
 */
class NoteEditor(notes: List<StudyNote>) {

    /**
     * toList copies the incoming list, so later changes to the caller's mutable list do not reach
     * the editor.
     */
    val items: List<StudyNote> = notes.toList()

    /**
     * With duplicate ids the first note in list order wins here, while updateNote transforms every
     * match.
     */
    fun byId(id: String): StudyNote? = items.firstOrNull { it.id == id }

    /** 全部课程名（去重排序），用于分类筛选。 */
    fun courses(): List<String> = items.map { it.courseName }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()

    /** 全部标签与使用次数。 */
    fun allTags(): List<Pair<String, Int>> {
        // Ties in count sort by name, so tags [a,b] on one note and [b] on another give (b,2) then
        // (a,1).
        return items.flatMap { it.tags }
            .groupingBy { it }
            .eachCount()
            .toList()
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
    }

    /** 收藏笔记。 */
    fun favorites(): List<StudyNote> = items.filter { it.favorite }

    /** 按「置顶优先、最近更新」排序。 */
    fun sorted(): List<StudyNote> = items.sortedWith(
        compareByDescending<StudyNote> { it.pinned }
            .thenByDescending { it.updatedAt },
    )

    /**
     * Unmatched notes stay the same objects; an unknown noteId returns a list equal to items, so a
     * miss looks like a no-op edit.
     */
    fun updateNote(noteId: String, transform: (StudyNote) -> StudyNote): List<StudyNote> {
        return items.map { if (it.id == noteId) transform(it) else it }
    }

    // ---------- 大纲（多级结构） ----------

    fun addSection(noteId: String, heading: String, body: String = ""): List<StudyNote> {
        return updateNote(noteId) { note ->
            note.copy(
                sections = note.sections + NoteSection(
                    id = nextSectionId(note),
                    heading = heading,
                    body = body,
                ),
                updatedAt = note.updatedAt,
            )
        }
    }

    /**
     * Starts at size + 1 and steps up until the id is free: with ids s1 and s3 (size 2) it tries
     * s3, finds it taken and returns s4.
     */
    private fun nextSectionId(note: StudyNote): String {
        var n = note.sections.size + 1
        while (note.sections.any { it.id == "${note.id}-s$n" }) n++
        return "${note.id}-s$n"
    }

    /**
     * The id starts from the count before insertion, not the position, so with 2 sections it is
     * "<noteId>-s3" wherever the section lands, unless that id is already taken.
     */
    fun insertSection(
        noteId: String,
        index: Int,
        heading: String,
        body: String = "",
    ): List<StudyNote> = updateNote(noteId) { note ->
        val section = NoteSection(
            id = nextSectionId(note),
            heading = heading,
            body = body,
        )
        // Clamping lets index equal size to append, and sends -5 to 0 and 99 to the end instead of
        // throwing.
        val safeIndex = index.coerceIn(0, note.sections.size)
        val updated = note.sections.toMutableList().apply { add(safeIndex, section) }
        note.copy(sections = updated)
    }

    fun moveSection(noteId: String, from: Int, to: Int): List<StudyNote> {
        return updateNote(noteId) { note ->
            if (from !in note.sections.indices) return@updateNote note
            // The check above guarantees a non-empty list, so lastIndex is at least 0 and coerceIn
            // has a valid range; an out-of-range target lands at the nearest end.
            val target = to.coerceIn(0, note.sections.lastIndex)
            if (target == from) return@updateNote note
            val updated = note.sections.toMutableList()
            // Removing first, then inserting: [A,B,C] from 0 to 2 gives [B,C,A], and target still
            // fits the shortened list because it is at most lastIndex.
            val section = updated.removeAt(from)
            updated.add(target, section)
            note.copy(sections = updated)
        }
    }

    fun renameSection(noteId: String, sectionId: String, heading: String): List<StudyNote> {
        return updateNote(noteId) { note ->
            note.copy(
                sections = note.sections.map {
                    // Matches by id, not position, so an unknown sectionId changes nothing.
                    if (it.id == sectionId) it.copy(heading = heading) else it
                },
            )
        }
    }

    fun updateSectionBody(noteId: String, sectionId: String, body: String): List<StudyNote> {
        return updateNote(noteId) { note ->
            note.copy(
                sections = note.sections.map {
                    if (it.id == sectionId) it.copy(body = body) else it
                },
            )
        }
    }

    fun removeSection(noteId: String, sectionId: String): List<StudyNote> {
        // The remaining sections keep their ids and are not renumbered.
        return updateNote(noteId) { note ->
            note.copy(sections = note.sections.filterNot { it.id == sectionId })
        }
    }

    fun toggleSection(noteId: String, sectionId: String): List<StudyNote> {
        return updateNote(noteId) { note ->
            note.copy(
                sections = note.sections.map {
                    if (it.id == sectionId) it.copy(collapsed = !it.collapsed) else it
                },
            )
        }
    }

    fun setAllCollapsed(noteId: String, collapsed: Boolean): List<StudyNote> {
        return updateNote(noteId) { note ->
            note.copy(sections = note.sections.map { it.copy(collapsed = collapsed) })
        }
    }

    /** 基于原始文本自动拆分大纲（复用 [parseOutline]）。 */
    fun autoOutline(noteId: String, raw: String): List<StudyNote> = updateNote(noteId) { note ->
        val parsed = parseOutline(raw)
        // Parsing is empty only when no heading line exists and no line follows the first
        // non-blank one, such as "" or "x". The whole raw text then becomes one section under the
        // note title.
        if (parsed.isEmpty()) {
            note.copy(
                sections = listOf(
                    NoteSection(id = "${note.id}-s1", heading = note.title, body = raw),
                ),
            )
        } else {
            // Replaces all existing sections with fresh ones numbered from s1, so earlier ids,
            // bodies and collapse states are discarded.
            note.copy(
                sections = parsed.mapIndexed { i, (heading, body) ->
                    NoteSection(id = "${note.id}-s${i + 1}", heading = heading, body = body)
                },
            )
        }
    }

    /**
     * 把一段结构化文本拆成 (标题, 正文) 列表：
     * 以 `#` 为前导识别标题，无前导时退化为整段正文。
     */
    fun parseOutline(raw: String): List<Pair<String, String>> {
        val sections = mutableListOf<Pair<String, String>>()
        // While heading is null, flush drops the buffer instead of saving it.
        var heading: String? = null
        val buffer = StringBuilder()

        fun flush() {
            // The body is trimmed as a whole, so indentation and blank lines inside it survive,
            // but leading and trailing blank lines do not.
            heading?.let { sections += it to buffer.toString().trim() }
            buffer.clear()
        }

        for (rawLine in raw.lines()) {
            val line = rawLine.trim()
            // Heading depth is not kept: "## Sub" and "# Sub" both give "Sub", because every
            // leading # is stripped.
            if (line.startsWith("#")) {
                // 仅由 `#` 组成的行不算标题，按正文处理
                val rest = line.trimStart('#')
                if (rest.isNotEmpty()) {
                    // Body text before the first heading is saved under 正文, so "a\n# H\nb" yields
                    // (正文, a) and then (H, b).
                    if (heading == null && buffer.isNotBlank()) heading = "正文"
                    flush()
                    heading = rest.trim()
                    continue
                }
            }
            // A second body line before any heading makes "正文" the heading of the whole body,
            // so "a\nb\nc" parses to ("正文", "a\nb\nc").
            if (heading == null && buffer.isNotBlank()) {
                heading = "正文"
            }
            // The untrimmed line is stored, keeping indentation; only the trimmed copy decides
            // whether a line is a heading.
            buffer.append(rawLine).append('\n')
        }
        // No heading follows the last section to trigger a save, so without this flush "# H\nb"
        // would return nothing.
        flush()
        return sections
    }

    // ---------- 标签体系 ----------

    fun addTag(noteId: String, tag: String): List<StudyNote> {
        // Only the new tag is trimmed; distinct keeps the first occurrence, so re-adding an
        // existing tag leaves the order unchanged.
        val clean = tag.trim()
        if (clean.isEmpty()) return items
        return updateNote(noteId) { note ->
            note.copy(tags = (note.tags + clean).distinct())
        }
    }

    fun removeTag(noteId: String, tag: String): List<StudyNote> {
        // Compares the tag exactly as given, with no trimming.
        return updateNote(noteId) { note ->
            note.copy(tags = note.tags.filterNot { it == tag })
        }
    }

    /** 全局重命名某个标签（所有持有它的笔记）。 */
    fun renameTag(old: String, new: String): List<StudyNote> {
        val from = old.trim()
        val to = new.trim()
        if (from.isEmpty() || to.isEmpty() || from == to) return items
        return items.map { note ->
            if (from in note.tags) {
                // distinct merges a rename into an existing tag: [a,b,c] renaming a to c gives
                // [c,b,c], then [c,b].
                note.copy(tags = note.tags.map { if (it == from) to else it }.distinct())
            } else note
        }
    }

    // ---------- 收藏 / 置顶 ----------

    fun toggleFavorite(noteId: String): List<StudyNote> =
        updateNote(noteId) { it.copy(favorite = !it.favorite) }

    fun togglePinned(noteId: String): List<StudyNote> =
        updateNote(noteId) { it.copy(pinned = !it.pinned) }

    // ---------- 联动学习资料 ----------

    fun linkMaterial(noteId: String, materialId: String): List<StudyNote> =
        updateNote(noteId) { it.copy(linkedMaterialIds = (it.linkedMaterialIds + materialId).distinct()) }

    fun unlinkMaterial(noteId: String, materialId: String): List<StudyNote> =
        updateNote(noteId) {
            it.copy(linkedMaterialIds = it.linkedMaterialIds.filterNot { id -> id == materialId })
        }

    // ---------- 搜索 ----------

    /** 智能搜索：标题 > 标签 > 大纲小节匹配度排序，返回带摘要的结果。 */
    fun search(query: String, course: String? = null): List<NoteHit> {
        // The course filter is an exact name match; a null course searches all notes.
        val terms = StudyText.queryTokens(query)
        val candidates = if (course != null) items.filter { it.courseName == course } else items
        if (terms.isEmpty()) {
            // A query without tokens returns every candidate in list order with score 0 and the
            // title as snippet.
            return candidates.map { NoteHit(note = it, score = 0.0, snippet = it.title, sectionId = null) }
        }
        return candidates.mapNotNull { note ->
            var score = 0.0
            var snippet = note.title
            var bestSection: String? = null
            // Weights per counted hit are title 5, tags 3, section heading 2 and section body 1,
            // so one title hit plus two body hits scores 5 + 2 = 7.
            score += StudyText.hitCount(note.title, terms) * 5.0
            val tagMatches = StudyText.hitCount(note.tags.joinToString(" "), terms)
            score += tagMatches * 3.0
            for (section in note.sections) {
                val hCount = StudyText.hitCount(section.heading, terms)
                val bCount = StudyText.hitCount(section.body, terms)
                if (hCount > 0 || bCount > 0) {
                    score += hCount * 2.0 + bCount * 1.0
                    // The snippet and sectionId come from the first matching section, not the
                    // highest-scoring one, and use the body whenever it has a hit.
                    if (bestSection == null) {
                        bestSection = section.id
                        snippet = if (bCount > 0) section.body else section.heading
                    }
                }
            }
            // Notes with no hit are dropped; the rest sort by score, and ties go to the newer
            // updatedAt.
            if (score <= 0.0) null else NoteHit(
                note = note,
                score = score,
                snippet = StudyText.snippet(snippet, terms),
                sectionId = bestSection,
            )
        }.sortedWith(compareByDescending<NoteHit> { it.score }.thenByDescending { it.note.updatedAt })
    }

    /** 在单篇笔记内定位关键词所在的正文行。 */
    fun searchWithin(noteId: String, query: String): List<String> {
        val note = byId(noteId) ?: return emptyList()
        val terms = StudyText.queryTokens(query)
        if (terms.isEmpty()) return emptyList()
        // Only section bodies are searched, not headings or the title, and a line must contain
        // every term, checked against the lowercased line.
        return note.sections
            .flatMap { it.body.lines() }
            .filter { line ->
                val lowered = line.lowercase()
                terms.all { lowered.contains(it) }
            }
    }

    // ---------- 导出 ----------

    /** 把单篇笔记导出为带层级的 Markdown。 */
    fun exportNote(noteId: String): String {
        val note = byId(noteId) ?: return ""
        val sb = StringBuilder()
        // The output is an H1 title, one metadata line joined by a full-width bar, then an H2 per
        // section; a blank course or empty tags are left out, while the update time always
        // appears.
        sb.appendLine("# ${note.title}")
        val meta = buildList {
            if (note.courseName.isNotBlank()) add("课程：${note.courseName}")
            if (note.tags.isNotEmpty()) add("标签：${note.tags.joinToString(", ")}")
            add("更新时间：${StudyTime.formatDateTime(note.updatedAt)}")
        }
        sb.appendLine(meta.joinToString(" ｜ "))
        sb.appendLine()
        for (section in note.sections) {
            sb.appendLine("## ${section.heading}")
            // A section with a blank body emits only its heading and a blank line.
            if (section.body.isNotBlank()) sb.appendLine(section.body.trim())
            sb.appendLine()
        }
        // trimEnd plus one newline leaves exactly one trailing newline, whatever the last section
        // held.
        return sb.toString().trimEnd() + "\n"
    }

    /** 只导出大纲（仅标题层级）。 */
    fun exportOutline(noteId: String): String {
        val note = byId(noteId) ?: return ""
        // A note with no sections exports as a lone newline.
        return note.sections.joinToString(separator = "\n") { "- ${it.heading}" } + "\n"
    }

    /** 把多篇笔记合并导出。 */
    fun exportAll(noteIds: List<String>): String {
        // Unknown ids are skipped, so separators appear only between notes that were found.
        return noteIds.mapNotNull { byId(it)?.let { note -> exportNote(note.id) } }
            .joinToString(separator = "\n---\n\n")
    }

    /** 导出正文纯文本（去格式标记）。 */
    fun exportPlainText(noteId: String): String {
        val note = byId(noteId) ?: return ""
        return buildString {
            appendLine(note.title)
            for (section in note.sections) {
                appendLine(section.heading)
                // A blank body still appends an empty line, unlike exportNote.
                appendLine(section.body.trim())
            }
        }.trimEnd() + "\n"
    }

    // ---------- 统计 ----------

    fun stats(): NoteStats {
        // Reading minutes are computed per note and then summed, so any rounding in readingMinutes
        // applies to each note separately.
        return NoteStats(
            notes = items.size,
            sections = items.sumOf { it.sections.size },
            words = items.sumOf { it.wordCount },
            favorites = items.count { it.favorite },
            tagged = items.count { it.tags.isNotEmpty() },
            readingMinutes = items.sumOf { StudyText.readingMinutes(it.fullText()) },
        )
    }

    fun statsOf(noteId: String): NoteStats {
        // An unknown id yields all-zero stats rather than null.
        val note = byId(noteId) ?: return NoteStats(0, 0, 0, 0, 0, 0)
        return NoteStats(
            notes = 1,
            sections = note.sections.size,
            words = note.wordCount,
            favorites = if (note.favorite) 1 else 0,
            tagged = if (note.tags.isNotEmpty()) 1 else 0,
            readingMinutes = StudyText.readingMinutes(note.fullText()),
        )
    }
}

/** 段落索引查询，未找到时返回 -1。 */
fun StudyNote.sectionIndex(sectionId: String): Int =
    sections.indexOfFirst { it.id == sectionId }

/** 笔记是否为空（无分区且全文为空白）。 */
fun StudyNote.isEmpty(): Boolean =
    sections.isEmpty() && fullText().isBlank()
