package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.data.backup.BackupRestoreGate
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.WebDavClient
import com.cyrovio.schedule.core.storage.AppPreferences
import org.json.JSONObject

/**
 * 课表 JSON 备份：把允许备份的设置键（课程、作息、学期、自定义日程、多课表、背景与莫奈配色；
 * 账号口令、代签名单、后端地址由 [BackupRestoreGate] 拒绝）导出成 JSON，供 WebDAV 云备份上传；
 * 恢复时同样只写回放行的键。WebDAV 连接信息也存在这里。
 */
class ScheduleBackup(private val prefs: AppPreferences) {

    data class Category(val label: String, val count: Int)

    /** 恢复前预览：不写本机。 */
    data class Preview(
        val createdAt: Long,
        val totalKeys: Int,
        val rejectedKeys: Int,
        val categories: List<Category>,
    )

    data class RestoreResult(val restoredKeys: Int, val rejectedKeys: List<String>)

    val webDavAddress: String get() = prefs.getString(KEY_ADDRESS).orEmpty()
    val webDavUsername: String get() = prefs.getString(KEY_USERNAME).orEmpty()
    val webDavPassword: String get() = prefs.getString(KEY_PASSWORD).orEmpty()
    val webDavDirectory: String get() = prefs.getString(KEY_DIRECTORY).orEmpty()

    fun saveConnection(address: String, username: String, password: String, directory: String) {
        prefs.putString(KEY_ADDRESS, address.trim())
        prefs.putString(KEY_USERNAME, username.trim())
        prefs.putString(KEY_PASSWORD, password)
        prefs.putString(KEY_DIRECTORY, directory.trim().trim('/'))
    }

    /** 按已保存的地址（+ 子目录）与凭据构造 WebDAV 客户端。 */
    fun createClient(api: ApiClient): WebDavClient {
        val base = webDavAddress.trimEnd('/')
        val folder = webDavDirectory.trim('/')
        val address = if (folder.isEmpty()) base else "$base/$folder"
        return WebDavClient(api, address, webDavUsername, webDavPassword)
    }

    /** 上传与预览读取同一个文件名。 */
    fun fileName(): String = FILE_NAME

    fun exportJson(): String {
        val values = JSONObject()
        for ((k, v) in prefs.exportAll()) {
            if (v == null || !BackupRestoreGate.isAllowed(k)) continue
            values.put(k, if (v is Set<*>) org.json.JSONArray(v.toList()) else v)
        }
        return JSONObject()
            .put("version", 1)
            .put("createdAt", System.currentTimeMillis())
            .put("prefs", values)
            .toString()
    }

    fun previewJson(json: String): Preview {
        val root = JSONObject(json)
        val plan = BackupRestoreGate.plan(entriesOf(root))
        val categories = plan.accepted.keys.groupingBy { categoryOf(it) }.eachCount()
            .map { (label, count) -> Category(label, count) }
        return Preview(root.optLong("createdAt", 0L), plan.accepted.size + plan.rejected.size, plan.rejected.size, categories)
    }

    fun restoreJson(json: String): RestoreResult {
        val plan = BackupRestoreGate.plan(entriesOf(JSONObject(json)))
        prefs.restoreEntries(plan.accepted)
        return RestoreResult(plan.accepted.size, plan.rejectedKeys)
    }

    private fun entriesOf(root: JSONObject): Map<String, Any> {
        val obj = root.optJSONObject("prefs") ?: return emptyMap()
        val out = LinkedHashMap<String, Any>()
        for (k in obj.keys()) {
            val v = obj.opt(k)
            if (v == null || v == JSONObject.NULL) continue
            out[k] = if (v is org.json.JSONArray) (0 until v.length()).map { v.optString(it) }.toSet() else v
        }
        return out
    }

    private fun categoryOf(key: String): String = when {
        key.startsWith("campus_courses") || key.startsWith("campus_schedule_courses_") || key == "campus_exams" -> "课程"
        key.startsWith("campus_time") || key.startsWith("campus_summer") || key.startsWith("campus_winter") -> "作息"
        key.startsWith("campus_semester") || key.startsWith("campus_total_weeks") || key.endsWith("_term") || key == "campus_holidays" -> "学期"
        key == "campus_custom_events" -> "自定义日程"
        key.startsWith("campus_schedule_") -> "多课表"
        key.startsWith("campus_bg") || key.startsWith("campus_background") || key.startsWith("monet_") -> "背景与莫奈配色"
        else -> "其他设置"
    }

    private companion object {
        const val KEY_ADDRESS = "campus_webdav_address"
        const val KEY_USERNAME = "campus_webdav_username"
        const val KEY_PASSWORD = "campus_webdav_password"
        const val KEY_DIRECTORY = "campus_webdav_directory"
        const val FILE_NAME = "ahut-schedule-backup.json"
    }
}
