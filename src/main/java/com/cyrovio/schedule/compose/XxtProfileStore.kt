package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.model.XxtAccount
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject

/** 用户给账号起的显示名（学号 → 名字），设置键 `xxt_profile_overrides`。 */
object XxtProfileOverrides {
    fun listOverrides(prefs: AppPreferences): Map<String, String> {
        val o = prefs.getString("xxt_profile_overrides")?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotEmpty() }
    }
}

/** 合并多份账号名单：同一学号取最后出现的资料，再套用显示名覆盖，写回本机名单。 */
object XxtProfileStore {
    fun mergeProfiles(prefs: AppPreferences, lists: List<List<XxtAccount>>, overrides: List<Map<String, String>>) {
        val merged = LinkedHashMap<String, XxtAccount>()
        lists.flatten().forEach { merged[it.studentId] = it }
        overrides.forEach { o ->
            o.forEach { (sid, name) -> merged[sid]?.let { merged[sid] = it.copy(profile = it.profile.copy(name = name)) } }
        }
        merged.values.forEach { XxtLocalStore.save(prefs, it) }
    }
}
