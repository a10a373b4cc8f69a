/*
 * Keeps several named course schedules and the folders that group them, all stored as JSON strings
 * in AppPreferences. The active schedule's courses live in CourseStore, not in its own slot key.
 * So reads for the current id go to CourseStore, and a switch first writes the outgoing courses
 * into their slot and then loads the incoming slot. Every change reads the whole meta list, edits
 * a copy and rewrites it through persistMeta, which keeps the current id unless the change is a
 * switch or delete. Missing or malformed stored JSON falls back to defaults or empty lists instead
 * of throwing.
 */
package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.model.Course
import com.cyrovio.schedule.core.storage.AppPreferences
import java.util.concurrent.ThreadLocalRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * 多课表:多套课表及其分组。
 *
 * 数据模型(全部写入 AppPreferences):
 *   - campus_schedule_meta = {current:"id", list:[{id,name,folderId,term}]}  索引当前激活槽位
 *   - campus_schedule_folders = [{id,name}]                                  分组列表
 *   - campus_schedule_courses_<id> = Course 数组 JSON                        每个槽位独立课程列表
 *
 * 当前被激活槽位由 CourseStore 接管(saveCourses),切换时写回各自槽位。
 */
class MultiSchedule(
    private val prefs: AppPreferences,
    private val courseStore: CourseStore,
    private val semesterStore: SemesterStore,
) {
    /**
     * One entry of the stored meta list; folderId and term are null when the stored field is
     * absent or empty.
     */
    data class Meta(
        val id: String,
        val name: String,
        val folderId: String?,
        val term: String?,
    )
    data class Folder(val id: String, val name: String)

    /**
     * Each schedule's courses sit under their own key. For the active id this key is not kept up
     * to date, because CourseStore holds the live copy.
     */
    private fun slotKey(id: String) = "campus_schedule_courses_$id"
    /**
     * Returned when the meta key is missing or unparsable, or when its list is absent or empty.
     */
    private fun defaultMeta() = listOf(Meta(DEFAULT_ID, "默认课表", null, null))

    fun schedules(): List<Meta> {
        val raw = prefs.getString(KEY_META) ?: return defaultMeta()
        return try {
            val arr = JSONObject(raw).optJSONArray("list")
            // Entries that are not objects or lack an id are dropped, so a non-empty list whose
            // entries are all invalid yields an empty list rather than the default.
            if (arr == null || arr.length() == 0) defaultMeta() else (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val id = o.optString("id").takeIf { v -> v.isNotEmpty() } ?: return@mapNotNull null
                Meta(
                    id = id,
                    name = o.optString("name").ifEmpty { "未命名课表" },
                    folderId = o.optString("folderId").takeIf { v -> v.isNotEmpty() },
                    term = o.optString("term").takeIf { v -> v.isNotEmpty() },
                )
            }
        } catch (_: Exception) { defaultMeta() }
    }

    fun folders(): List<Folder> {
        // No stored folders, or unparsable folder JSON, gives an empty list.
        val raw = prefs.getString(KEY_FOLDERS) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                val o = arr.optJSONObject(it) ?: return@mapNotNull null
                val id = o.optString("id").takeIf { v -> v.isNotEmpty() } ?: return@mapNotNull null
                Folder(id, o.optString("name").ifEmpty { "未命名分组" })
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Falls back to DEFAULT_ID, which need not match any entry in schedules().
     */
    fun currentId(): String {
        val raw = prefs.getString(KEY_META) ?: return DEFAULT_ID
        return try {
            JSONObject(raw).optString("current").takeIf { it.isNotEmpty() } ?: DEFAULT_ID
        } catch (_: Exception) { DEFAULT_ID }
    }

    /**
     * Uses the first schedule when the current id is not in the list; null only when schedules()
     * is empty.
     */
    fun current(): Meta? = schedules().firstOrNull { it.id == currentId() } ?: schedules().firstOrNull()

    fun coursesOf(id: String): List<Course>? {
        // Unknown ids give null, which courseCount turns into 0.
        if (schedules().none { it.id == id }) return null
        // The current schedule is read from CourseStore because its slot is only refreshed when it
        // is switched away from.
        return if (id == currentId()) courseStore.courses() else readSlot(id)
    }

    fun courseCount(id: String): Int = coursesOf(id)?.size ?: 0

    fun exportShareJson(id: String): String {
        val schedule = schedules().firstOrNull { it.id == id }
        // Prefers the schedule's own term and falls back to the selected term; an unknown id
        // exports the name "课表" with no courses.
        val term = schedule?.term ?: semesterStore.selectedTerm()
        val courses = coursesOf(id) ?: emptyList()
        val courseArr = JSONArray().also { arr -> courses.forEach { arr.put(courseJson(it)) } }
        val timeSlots = JSONArray().also { arr ->
            courseStore.timeSlots().forEach {
                arr.put(JSONObject().put("number", it.number).put("startTime", it.startTime).put("endTime", it.endTime))
            }
        }
        return JSONObject()
            .put("schema", "ahut-schedule-share")
            .put("name", schedule?.name ?: "课表")
            .put("term", term)
            .put("totalWeeks", semesterStore.totalWeeks(term))
            .put("semesterStart", semesterStore.semesterStart(term) ?: "")
            .put("courses", courseArr)
            .put("timeSlots", timeSlots)
            .toString()
    }

    fun importFromShareJson(name: String, rawJson: String, folderName: String = "好友课表", replaceScheduleId: String? = null): Pair<Meta, Int>? {
        // Returns null on unparsable JSON, a missing courses array, or when no course survives
        // parsing.
        val data = try { JSONObject(rawJson) } catch (_: Exception) { return null }
        val courseArr = data.optJSONArray("courses") ?: return null
        val term = semesterStore.selectedTerm()
        val imported = (0 until courseArr.length()).mapNotNull { index ->
            val obj = courseArr.optJSONObject(index) ?: return@mapNotNull null
            // ifBlank also replaces whitespace-only ids; a missing id at index 3 becomes
            // "fr_<millis>_3".
            val id = obj.optString("id").ifBlank { "fr_${System.currentTimeMillis()}_$index" }
            // The course is parsed from a copy so that putting the id does not change the caller's
            // array. Every imported course is restamped with the selected term.
            parseCourse(JSONObject(obj.toString()).put("id", id))?.copy(term = term)
        }
        if (imported.isEmpty()) return null
        // Reuses a folder with the same name, else creates one.
        val folder = folders().firstOrNull { it.name == folderName } ?: createFolder(folderName)
        // An unknown replaceScheduleId falls through to creating a new schedule.
        val target = replaceScheduleId?.let { id -> schedules().firstOrNull { it.id == id } }
        val meta = if (target != null) {
            rename(target.id, name.ifBlank { target.name })
            setFolder(target.id, folder.id)
            target.copy(name = name.ifBlank { target.name }, folderId = folder.id, term = term)
        } else create(name.ifBlank { "好友的课表" }, folder.id)
        // The slot is always written. If the target is the active schedule, CourseStore also gets
        // the courses, since it holds the live copy.
        writeSlot(meta.id, imported)
        if (currentId() == meta.id) courseStore.saveCourses(imported)
        return meta to imported.size
    }

    /** 切换激活槽位:旧槽快照写回其槽位,新槽位直接接管 CourseStore */
    fun switchTo(id: String): Boolean {
        // Unknown id returns false; switching to the current id returns true without writing
        // anything.
        if (schedules().none { it.id == id }) return false
        val cur = currentId()
        if (cur == id) return true
        // Must run before saveCourses; otherwise the outgoing schedule's live courses would be
        // overwritten and lost.
        writeSlot(cur, courseStore.courses())
        courseStore.saveCourses(readSlot(id))
        // 切到的课表视作属于当前学期
        val list = schedules().toMutableList()
        val tIdx = list.indexOfFirst { it.id == id }
        // Example: switching from "a" to "b" while term T is selected stores b with term T and
        // makes b current.
        if (tIdx >= 0) list[tIdx] = list[tIdx].copy(term = semesterStore.selectedTerm())
        persistMeta(list, id)
        return true
    }

    fun create(name: String, folderId: String? = null): Meta {
        val list = schedules().toMutableList()
        // The new schedule is not made current; persistMeta keeps the existing current id.
        val new = Meta(id = generateId(), name = name.ifBlank { "新课表" }, folderId = folderId, term = semesterStore.selectedTerm())
        list.add(new)
        persistMeta(list, currentId())
        // 新槽位先用空课表占位
        writeSlot(new.id, emptyList())
        return new
    }

    /**
     * Source defaults to the current schedule, whose courses come live from CourseStore through
     * coursesOf.
     */
    fun duplicate(name: String, folderId: String? = null, sourceId: String = currentId()): Meta? {
        val source = schedules().firstOrNull { it.id == sourceId } ?: return null
        val list = schedules().toMutableList()
        val newMeta = Meta(
            id = generateId(),
            name = name.ifBlank { "${source.name} 副本" },
            folderId = folderId,
            term = source.term,
        )
        list.add(newMeta)
        persistMeta(list, currentId())
        writeSlot(newMeta.id, coursesOf(sourceId).orEmpty())
        return newMeta
    }

    fun rename(id: String, name: String): Boolean {
        val list = schedules().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return false
        // A blank name keeps the old name.
        list[idx] = list[idx].copy(name = name.ifBlank { list[idx].name })
        persistMeta(list, currentId())
        return true
    }

    fun setFolder(id: String, folderId: String?): Boolean {
        val list = schedules().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return false
        // A null folderId leaves the schedule ungrouped; the folder id is not checked against
        // folders().
        list[idx] = list[idx].copy(folderId = folderId)
        persistMeta(list, currentId())
        return true
    }

    /** 删除槽位并返回此后的当前 id。若删的是当前,自动切到首个剩余;删光后回到默认 id */
    fun delete(id: String): String {
        val list = schedules().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // Unknown id changes nothing and returns the current id.
        if (idx < 0) return currentId()
        val wasCurrent = id == currentId()
        list.removeAt(idx)
        // Removes the slot. If this was the current schedule, its live courses in CourseStore are
        // not saved anywhere.
        prefs.remove(slotKey(id))
        if (list.isEmpty()) {
            // 没有可切回的课表时,回到默认空槽。
            if (wasCurrent) courseStore.saveCourses(emptyList())
            // With the meta key gone, schedules() returns the default entry again and currentId()
            // returns DEFAULT_ID.
            prefs.remove(KEY_META)
            return DEFAULT_ID
        }
        // Example: deleting current "a" from [a, b, c] leaves [b, c]; b becomes current and its
        // slot is loaded into CourseStore.
        val nextCurrent = if (wasCurrent) list.first().id else currentId()
        if (wasCurrent) courseStore.saveCourses(readSlot(nextCurrent))
        persistMeta(list, nextCurrent)
        return nextCurrent
    }

    fun createFolder(name: String): Folder {
        val list = folders().toMutableList()
        // Folder ids share the schedule id generator, so they also start with "sch_".
        val folder = Folder(generateId(), name.ifBlank { "新分组" })
        list.add(folder)
        persistFolders(list)
        return folder
    }

    fun renameFolder(id: String, name: String) {
        val list = folders().toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx >= 0) {
            list[idx] = list[idx].copy(name = name.ifBlank { list[idx].name })
            persistFolders(list)
        }
    }

    fun deleteFolder(id: String) {
        // Schedules in the removed folder become ungrouped rather than deleted. With no meta
        // stored, this writes the default entry to storage.
        persistFolders(folders().filter { it.id != id })
        val list = schedules().map { if (it.folderId == id) it.copy(folderId = null) else it }
        persistMeta(list, currentId())
    }

    private fun persistMeta(list: List<Meta>, current: String) {
        val arr = JSONArray().also { a ->
            for (m in list) {
                val o = JSONObject().put("id", m.id).put("name", m.name)
                // Null folderId and term are omitted, which schedules() reads back as null.
                m.folderId?.let { folderId -> o.put("folderId", folderId) }
                m.term?.let { term -> o.put("term", term) }
                a.put(o)
            }
        }
        prefs.putString(KEY_META, JSONObject().put("current", current).put("list", arr).toString())
    }

    private fun persistFolders(list: List<Folder>) {
        val arr = JSONArray().also { a -> for (f in list) a.put(JSONObject().put("id", f.id).put("name", f.name)) }
        prefs.putString(KEY_FOLDERS, arr.toString())
    }

    private fun readSlot(id: String): List<Course> {
        // A missing, empty or malformed slot gives an empty list; entries without an id are
        // dropped by parseCourse.
        val raw = prefs.getString(slotKey(id)) ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { parseCourse(arr.optJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    private fun writeSlot(id: String, courses: List<Course>) {
        val arr = JSONArray().also { a -> for (c in courses) a.put(courseJson(c)) }
        prefs.putString(slotKey(id), arr.toString())
    }

    private fun courseJson(c: Course): JSONObject {
        val weeksArr = JSONArray().also { wa -> for (w in c.weeks) wa.put(w) }
        val o = JSONObject()
            .put("id", c.id).put("name", c.name).put("teacher", c.teacher)
            .put("position", c.position).put("day", c.day)
            .put("startSection", c.startSection).put("endSection", c.endSection)
            .put("colorIndex", c.colorIndex).put("weeks", weeksArr)
        // Null remark and term, and a false fromAcademicSync, are omitted; parseCourse maps each
        // omission back to null or false.
        c.remark?.let { o.put("remark", it) }
        c.term?.let { o.put("term", it) }
        if (c.fromAcademicSync) o.put("fromAcademicSync", true)
        return o
    }

    private fun parseCourse(o: JSONObject?): Course? {
        o ?: return null
        // A course needs a non-empty id; day and sections default to 1 and colorIndex to 0.
        val id = o.optString("id").takeIf { it.isNotEmpty() } ?: return null
        val weeks = buildList {
            // optInt turns a non-numeric week entry into 0 instead of skipping it.
            o.optJSONArray("weeks")?.let { wa -> for (i in 0 until wa.length()) add(wa.optInt(i)) }
        }
        return Course(
            id = id,
            name = o.optString("name"),
            teacher = o.optString("teacher"),
            position = o.optString("position"),
            day = o.optInt("day", 1),
            startSection = o.optInt("startSection", 1),
            endSection = o.optInt("endSection", 1),
            colorIndex = o.optInt("colorIndex", 0),
            remark = o.optString("remark").takeIf { it.isNotEmpty() },
            weeks = weeks,
            term = o.optString("term").takeIf { it.isNotEmpty() },
            fromAcademicSync = o.optBoolean("fromAcademicSync", false),
        )
    }

    /**
     * Millisecond time plus six characters drawn from a 36-character alphabet, for example
     * "sch_<millis>_k3x9a0".
     */
    private fun generateId(): String = "sch_${System.currentTimeMillis()}_${randomSuffix(6)}"
    private fun randomSuffix(len: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return buildString { repeat(len) { append(chars[ThreadLocalRandom.current().nextInt(chars.length)]) } }
    }

    companion object {
        const val KEY_META = "campus_schedule_meta"
        const val KEY_FOLDERS = "campus_schedule_folders"
        const val DEFAULT_ID = "default"
    }
}
