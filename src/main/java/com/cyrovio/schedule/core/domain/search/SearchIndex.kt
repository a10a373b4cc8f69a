/*
 * Keeps an in-memory inverted index of SearchDoc values keyed by doc id. upsert tokenizes the text
 * of every SearchField into an Entry, then attach records two things for each token: a
 * per-document bitmask of the fields that contain it in postings, and the number of documents that
 * contain it in the sorted tokenDocs. detach reverses exactly what attach added, so replacing or
 * removing a document keeps the three maps consistent. The exact, prefix and fuzzy queries
 * lowercase the query term and read postings, optionally keeping only documents whose bit for the
 * chosen field is set.
 */
package com.cyrovio.schedule.core.domain.search

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.model.CustomEvent
import com.cyrovio.schedule.core.model.Exam
import java.util.TreeMap

class SearchIndex {

    /**
     * Insertion-ordered, so all() and ids() follow first-insert order; re-upserting an existing id
     * keeps its original position.
     */
    private val entries = linkedMapOf<String, Entry>()
    /**
     * Token to (doc id to field bitmask), where bit i set means the token occurs in the field with
     * ordinal i.
     */
    private val postings = hashMapOf<String, MutableMap<String, Int>>()
    /**
     * Token to the count of documents containing it in any field; sorted so prefix ranges can be
     * cut with subMap.
     */
    private val tokenDocs = TreeMap<String, Int>()

    val size: Int
        get() = entries.size

    val isEmpty: Boolean
        get() = entries.isEmpty()

    /**
     * The old entry is detached before the new one is attached, so tokens the document no longer
     * has lose their bits and counts; returns true only on replacement.
     */
    fun upsert(doc: SearchDoc): Boolean {
        val existing = entries[doc.id]
        if (existing != null) detach(existing)
        val entry = buildEntry(doc)
        entries[doc.id] = entry
        attach(entry)
        return existing != null
    }

    /**
     * Counts every input document, including replacements: two docs sharing one id return 2 while
     * size grows by 1.
     */
    fun upsertAll(docs: Iterable<SearchDoc>): Int {
        var n = 0
        for (d in docs) {
            upsert(d)
            n++
        }
        return n
    }

    fun addCourses(courses: Iterable<Course>): Int = upsertAll(courses.map { SearchDocs.course(it) })

    fun addEvents(events: Iterable<CustomEvent>): Int = upsertAll(events.map { SearchDocs.event(it) })

    fun addExams(exams: Iterable<Exam>): Int = upsertAll(exams.map { SearchDocs.exam(it) })

    fun addRooms(rooms: Iterable<SearchRoom>): Int = upsertAll(rooms.map { SearchDocs.room(it) })

    fun remove(id: String): Boolean {
        val e = entries.remove(id) ?: return false
        detach(e)
        return true
    }

    fun removeAll(ids: Iterable<String>): Int {
        var n = 0
        for (id in ids) if (remove(id)) n++
        return n
    }

    fun clear() {
        entries.clear()
        postings.clear()
        tokenDocs.clear()
    }

    fun contains(id: String): Boolean = id in entries

    fun get(id: String): SearchDoc? = entries[id]?.doc

    fun all(): List<SearchDoc> = entries.values.map { it.doc }

    fun ids(): List<String> = entries.keys.toList()

    /**
     * Linear scan over every stored document.
     */
    fun docsOfType(type: SearchDocType): List<SearchDoc> = all().filter { it.type == type }

    fun fieldsOf(id: String): Map<SearchField, String>? = entries[id]?.fields

    fun tokensOf(id: String, field: SearchField): Set<String> =
        entries[id]?.tokens?.get(field).orEmpty()

    fun tokens(): List<String> = tokenDocs.keys.toList()

    fun containsToken(token: String): Boolean = token.lowercase() in tokenDocs

    /** 精确词：仅当文档在 **field** 中含该词时算命中（field=null 则任意字段） */
    fun docsContaining(token: String, field: SearchField? = null): Set<String> {
        val t = token.lowercase()
        val byDoc = postings[t] ?: return emptySet()
        val out = LinkedHashSet<String>()
        addDocs(byDoc, field, out)
        return out
    }

    /** 前缀匹配：docs having any token starting with prefix */
    fun docsWithPrefix(prefix: String, field: SearchField? = null): Set<String> {
        val p = prefix.lowercase()
        if (p.isEmpty()) return emptySet()
        val out = LinkedHashSet<String>()
        // The half-open range from p to p plus the highest char covers keys beginning with p, e.g.
        // "ma" takes "math" and "matrix" but not "mb".
        for (t in tokenDocs.subMap(p, true, p + '\uFFFF', false).keys) {
            val byDoc = postings[t] ?: continue
            addDocs(byDoc, field, out)
        }
        return out
    }

    /** 模糊命中（查询词长度至少为 3，不含与查询完全相同的词） */
    fun docsFuzzy(token: String, field: SearchField? = null): Set<String> {
        val t = token.lowercase()
        // Queries shorter than 3 characters return nothing; the identical token is skipped, so
        // results hold only near matches.
        if (t.length < 3) return emptySet()
        val out = LinkedHashSet<String>()
        for (indexed in tokenDocs.keys) {
            if (indexed == t) continue
            if (SearchTokenizer.fuzzyEquals(t, indexed)) {
                val byDoc = postings[indexed] ?: continue
                addDocs(byDoc, field, out)
            }
        }
        return out
    }

    private fun addDocs(byDoc: Map<String, Int>, field: SearchField?, out: MutableSet<String>) {
        if (field == null) {
            out.addAll(byDoc.keys)
            return
        }
        // Example: a field with ordinal 2 gives mask 4, so a doc with bits 5 (ordinals 0 and 2)
        // matches and one with bits 3 does not.
        val mask = 1 shl field.ordinal
        for ((docId, bits) in byDoc) {
            if (bits and mask != 0) out.add(docId)
        }
    }

    private fun buildEntry(doc: SearchDoc): Entry {
        val fields = linkedMapOf<SearchField, String>()
        val tokens = linkedMapOf<SearchField, Set<String>>()
        for (f in SearchField.entries) {
            val text = doc.fieldText(f)
            fields[f] = text
            // Blank text yields no tokens for that field.
            tokens[f] = if (text.isBlank()) emptySet() else SearchTokenizer.tokens(text).toSet()
        }
        return Entry(doc, fields, tokens)
    }

    private fun attach(entry: Entry) {
        for (fieldEntry in entry.tokens) {
            val mask = 1 shl fieldEntry.key.ordinal
            for (token in fieldEntry.value) {
                val byDoc = postings.getOrPut(token) { hashMapOf() }
                // OR accumulates fields: a token found in ordinals 0 and 1 ends with bits 3.
                byDoc[entry.doc.id] = (byDoc[entry.doc.id] ?: 0) or mask
            }
        }
        // allTokens is deduplicated across fields, so each document adds at most 1 to a token's
        // count.
        for (token in entry.allTokens) {
            tokenDocs[token] = (tokenDocs[token] ?: 0) + 1
        }
    }

    private fun detach(entry: Entry) {
        for (fieldEntry in entry.tokens) {
            val mask = 1 shl fieldEntry.key.ordinal
            for (token in fieldEntry.value) {
                val byDoc = postings[token] ?: continue
                val prev = byDoc[entry.doc.id] ?: 0
                val cleared = prev and mask.inv()
                // Only this field's bit is cleared; the doc id is dropped once no bits remain, and
                // the token once no docs remain.
                if (cleared == 0) byDoc.remove(entry.doc.id) else byDoc[entry.doc.id] = cleared
                if (byDoc.isEmpty()) postings.remove(token)
            }
        }
        for (token in entry.allTokens) {
            val refs = tokenDocs[token] ?: continue
            // A count of 1 removes the token, so tokens() lists only tokens still held by some
            // document.
            if (refs <= 1) tokenDocs.remove(token) else tokenDocs[token] = refs - 1
        }
    }

    private class Entry(
        val doc: SearchDoc,
        val fields: Map<SearchField, String>,
        val tokens: Map<SearchField, Set<String>>,
    ) {
        val allTokens: Set<String> = tokens.values.flatten().toSet()
    }
}
