/*
 * Persists which school profile the user picked, the scheme id last applied from one, and a single
 * JSON pack holding all custom and imported profiles, all in AppPreferences. Selection changes and
 * every pack write also set the schema marker to "1". Every change to the pack decodes the stored
 * pack, merges or removes entries by id, and re-encodes the whole list through persistCustom.
 * Saves and imports decode the stored pack strictly, while plain reads fall back to an empty list,
 * and importPack admits only profiles that SchoolProfileValidator accepts.
 */
package com.cyrovio.schedule.core.data.school

import com.cyrovio.schedule.core.storage.AppPreferences

/**
 * 学校预设仓库：把「学校档案」持久化到 [AppPreferences]。
 *
 * 存储布局：
 * - [KEY_SCHEMA]            档案结构版本
 * - [KEY_SELECTED]          当前选中的学校档案 id
 * - [KEY_APPLIED_SCHEME]    上次「一键应用」写入到设置里的作息方案 id
 * - [KEY_CUSTOM]            自定义与导入的档案，整体编成一个 JSON 包
 *
 * 内置档案保存时会先复刻成自定义副本，再放进自定义区。
 */
class SchoolProfileStore(private val prefs: AppPreferences) {

    /** 档案结构版本；没写过就是 `0`。 */
    fun schemaVersion(): Int =
        prefs.getString(KEY_SCHEMA)?.toIntOrNull() ?: 0

    /**
     * A blank stored id reads as null, so hasProfile treats it as "not chosen".
     */
    fun selectedProfileId(): String? =
        prefs.getString(KEY_SELECTED)?.takeIf { it.isNotBlank() }

    /**
     * Null or blank clears the key rather than storing an empty string; the schema marker is
     * written in both cases.
     */
    fun selectProfile(id: String?) {
        if (id.isNullOrBlank()) {
            prefs.remove(KEY_SELECTED)
        } else {
            prefs.putString(KEY_SELECTED, id)
        }
        prefs.putString(KEY_SCHEMA, "1")
    }

    /** 用户是不是已经选过学校。 */
    fun hasProfile(): Boolean = selectedProfileId() != null

    /**
     * The same blank-to-null rule as selectedProfileId applies here.
     */
    fun appliedSchemeId(): String? =
        prefs.getString(KEY_APPLIED_SCHEME)?.takeIf { it.isNotBlank() }

    fun setAppliedSchemeId(id: String?) {
        if (id.isNullOrBlank()) {
            prefs.remove(KEY_APPLIED_SCHEME)
        } else {
            prefs.putString(KEY_APPLIED_SCHEME, id)
        }
    }

    // region 自定义与导入的档案

    fun customProfiles(): List<SchoolProfile> {
        // An unreadable pack reads as empty here; saves and imports read the stored pack strictly
        // and leave an unreadable one in place.
        return runCatching { storedCustomProfiles() }.getOrDefault(emptyList())
    }

    /** 按 id 取一份自定义档案；id 为空或找不到时返回 null。 */
    fun customProfile(id: String?): SchoolProfile? =
        if (id.isNullOrBlank()) null else customProfiles().firstOrNull { it.id == id }

    /**
     * 新增或覆盖一份自定义档案。同 id 的旧档案会被换掉。
     */
    fun saveCustomProfile(profile: SchoolProfile) {
        // A builtin profile is first passed through toCustomCopy, so the id replaced below is the
        // copy's id.
        val fixed = if (profile.builtin) profile.toCustomCopy() else profile
        // A strict read, so a decode failure throws out of this method before anything is written.
        // Dropping the old entry with the same id keeps ids unique, and the new entry goes to the
        // end of the list.
        val all = storedCustomProfiles().filterNot { it.id == fixed.id }.toMutableList()
        // builtin is forced to false and updatedAt is stamped with the current epoch milliseconds.
        all += fixed.copy(builtin = false, updatedAt = System.currentTimeMillis())
        persistCustom(all)
    }

    /**
     * 删掉一份自定义档案。找不到或是内置档案时返回 false。
     */
    fun deleteCustomProfile(id: String): Boolean {
        // This is the lenient read: if the stored pack can't be decoded, the list is empty and the
        // method returns false without writing.
        val all = customProfiles()
        val target = all.firstOrNull { it.id == id } ?: return false
        if (target.builtin) return false
        persistCustom(all.filterNot { it.id == id })
        // Clearing the selection through selectProfile also rewrites the schema marker.
        if (selectedProfileId() == id) {
            // 删的是正在用的学校：回到「还没选过」。
            selectProfile(null)
        }
        return true
    }

    /** 把自定义档案打成一整个包。 */
    fun exportPack(): String = SchoolProfileJson.encodePack(customProfiles())

    /**
     * 把别人导出的档案包读进来。
     *
     * **按 id 覆盖、合进自定义区**。
     *
     * 通不过的档案单独跳过并记下来，不会因为包里有一条坏档案就整包拉倒。
     */
    fun importPack(text: String): SchoolProfileImportResult {
        // If the incoming text can't be decoded as a whole, the import ends with zero counts and a
        // single error.
        val decoded = runCatching { SchoolProfileJson.decodePack(text) }
            .getOrElse {
                return SchoolProfileImportResult(
                    imported = 0,
                    skipped = 0,
                    errors = listOf(it.message ?: "档案文件读不出来"),
                )
            }
        val errors = mutableListOf<String>()
        // If the stored pack fails to decode, the method returns before persistCustom, so the
        // stored text is never overwritten.
        val all = runCatching { storedCustomProfiles() }
            .getOrElse {
                return SchoolProfileImportResult(
                    imported = 0,
                    skipped = 0,
                    errors = listOf(it.message ?: "已保存的档案读不出来"),
                )
            }
            .toMutableList()
        var imported = 0
        var skipped = 0
        // A later entry replaces any earlier one with the same id, whether stored or earlier in
        // this pack. Two "abc" entries in one pack give imported = 2 but leave only one stored
        // profile.
        for (profile in decoded) {
            val problems = SchoolProfileValidator.validate(profile)
            if (problems.isNotEmpty()) {
                skipped += 1
                // Only the first problem found for each skipped profile is reported.
                errors += "${profile.name}：${problems.first()}"
                continue
            }
            val fixed = profile.copy(builtin = false, updatedAt = System.currentTimeMillis())
            all.removeAll { it.id == fixed.id }
            all += fixed
            imported += 1
        }
        // The pack is rewritten even when nothing was imported.
        persistCustom(all)
        return SchoolProfileImportResult(imported = imported, skipped = skipped, errors = errors)
    }
    // endregion

    private fun storedCustomProfiles(): List<SchoolProfile> {
        val raw = prefs.getString(KEY_CUSTOM) ?: return emptyList()
        // Deleting the last profile stores an empty pack, which decodePack refuses.
        if (raw == SchoolProfileJson.encodePack(emptyList())) return emptyList()
        return SchoolProfileJson.decodePack(raw)
    }

    private fun persistCustom(profiles: List<SchoolProfile>) {
        prefs.putString(KEY_CUSTOM, SchoolProfileJson.encodePack(profiles))
        prefs.putString(KEY_SCHEMA, "1")
    }

    companion object {
        const val KEY_SCHEMA = "campus_school_schema"
        const val KEY_SELECTED = "campus_school_profile_id"
        const val KEY_APPLIED_SCHEME = "campus_school_applied_scheme"
        const val KEY_CUSTOM = "campus_school_custom_profiles"
    }
}
