/*
 * Keeps the device's list of Xxt accounts as one JSON array in AppPreferences. Every write reads
 * the whole list with list, edits it in memory, and writes it all back with persist. Beside that
 * list it stores, under separate keys, per-account session cookies, avatar URL, course cache and
 * the last check record, plus the current account id. Nothing here goes to the network.
 */
package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.model.XxtProfile
import com.cyrovio.schedule.core.storage.AppPreferences
import com.cyrovio.schedule.core.data.backup.XxtTokenStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * xxt“该设备已登录账号”本机名单的读写。[list] 从 [AppPreferences.xxtAccountsRaw] 解析
 * `[{studentId, profile{uid,fid,savedAt,name,schoolname,uname,puid?}, addedAt}]`；[save] 按 studentId 去重后追加/覆盖；[remove] 剔除某学号。
 * 纯本地读写、无网络。
 */
object XxtLocalStore {
    fun list(prefs: AppPreferences): List<XxtAccount> {
        // If no array has been stored yet, an empty list is returned.
        val arr = prefs.xxtAccountsRaw ?: return emptyList()
        val out = ArrayList<XxtAccount>()
        for (i in 0 until arr.length()) {
            // Elements that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // Entries whose studentId is missing or empty are skipped, so they vanish from the
            // list on the next save.
            val studentId = o.optString("studentId").takeIf { it.isNotEmpty() } ?: continue
            val p = o.optJSONObject("profile")
            out += XxtAccount(
                studentId = studentId,
                profile = XxtProfile(
                    uid = p?.optString("uid")?.takeIf { it.isNotEmpty() },
                    fid = p?.optString("fid")?.takeIf { it.isNotEmpty() },
                    savedAt = p?.optString("savedAt")?.takeIf { it.isNotEmpty() },
                    name = p?.optString("name")?.takeIf { it.isNotEmpty() },
                    schoolname = p?.optString("schoolname")?.takeIf { it.isNotEmpty() },
                    uname = p?.optString("uname")?.takeIf { it.isNotEmpty() },
                    puid = p?.optString("puid")?.takeIf { it.isNotEmpty() },
                ),
                addedAt = o.optLong("addedAt", 0L),
            )
        }
        // Empty profile strings come back as null. A missing addedAt comes back as 0.
        return out
    }

    /** 按 studentId 去重后追加/覆盖本机名单中的一项。 */
    fun save(prefs: AppPreferences, account: XxtAccount) {
        // The old entry is dropped and the new one is appended, so saving B into [A, B, C] gives
        // [A, C, B].
        persist(prefs, list(prefs).filterNot { it.studentId == account.studentId } + account)
    }

    /** 从本机名单剔除指定 [studentId] 账号。 */
    fun remove(prefs: AppPreferences, studentId: String) {
        // If the id is not in the list, the same list is written back unchanged.
        persist(prefs, list(prefs).filterNot { it.studentId == studentId })
    }

    /**
     * Null profile fields are left out of the JSON, and list reads them back as null. An empty
     * string is written but also reads back as null.
     */
    private fun persist(prefs: AppPreferences, accounts: List<XxtAccount>) {
        val arr = JSONArray()
        for (a in accounts) {
            val p = JSONObject().apply {
                a.profile.uid?.let { put("uid", it) }
                a.profile.fid?.let { put("fid", it) }
                a.profile.savedAt?.let { put("savedAt", it) }
                a.profile.name?.let { put("name", it) }
                a.profile.schoolname?.let { put("schoolname", it) }
                a.profile.uname?.let { put("uname", it) }
                a.profile.puid?.let { put("puid", it) }
            }
            arr.put(JSONObject().put("studentId", a.studentId).put("profile", p).put("addedAt", a.addedAt))
        }
        // This replaces the whole stored array.
        prefs.xxtAccountsRaw = arr
    }

    /**
     * 账号绑定页登录成功后记下会话：账号入名单（保留已有资料），Cookie 原文经 [XxtTokenStore] 存入
     * `xxt_session_tokens`，并设为当前账号。
     */
    fun saveSession(prefs: AppPreferences, studentId: String, account: String, cookies: JSONArray) {
        val old = list(prefs).firstOrNull { it.studentId == studentId }
        // An account already in the list keeps its profile and first-added time. A new account
        // starts with only uname set and the current time.
        save(prefs, XxtAccount(studentId, old?.profile ?: XxtProfile(uname = account), old?.addedAt ?: System.currentTimeMillis()))
        // The existing token string and this account's cookie JSON text go to XxtTokenStore.write,
        // and its result replaces the stored string.
        prefs.putString(KEY_TOKENS, XxtTokenStore.write(prefs.getString(KEY_TOKENS), studentId, cookies.toString()))
        prefs.xxtCurrentAccount = studentId
    }

    /** 更新名单中该账号的姓名；头像地址另存。 */
    fun setProfile(prefs: AppPreferences, studentId: String, name: String?, avatar: String?) {
        // For an unknown studentId nothing is written, not even the avatar.
        val old = list(prefs).firstOrNull { it.studentId == studentId } ?: return
        // A null name keeps the old name.
        save(prefs, old.copy(profile = old.profile.copy(name = name ?: old.profile.name)))
        // The avatar URL is keyed per studentId and is skipped when empty.
        if (!avatar.isNullOrEmpty()) prefs.putString("xxt_avatar_$studentId", avatar)
    }

    /** 课程缓存（账号绑定页拉取的课程简表）。 */
    fun setCache(prefs: AppPreferences, studentId: String, courses: JSONArray) {
        // This overwrites any earlier cache for that account.
        prefs.putString("xxt_cache_bound_courses_$studentId", courses.toString())
    }

    /** 当前账号最近一次检查的时间与课程数。 */
    fun mergeCurrentPerson(prefs: AppPreferences, checkedAt: Long, courseCount: Int) {
        val sid = prefs.xxtCurrentAccount
        // With no current account, nothing is recorded.
        if (sid.isEmpty()) return
        // The stored object holds only these two fields and replaces any earlier value.
        prefs.putString("xxt_person_$sid", JSONObject().put("checkedAt", checkedAt).put("courseCount", courseCount).toString())
    }

    /**
     * saveSession uses this same key to read the old tokens and write the new ones.
     */
    private const val KEY_TOKENS = "xxt_session_tokens"
}
