package com.cyrovio.schedule.core.data

import com.cyrovio.schedule.core.data.backup.BackupRestoreGate
import com.cyrovio.schedule.core.data.importing.ImportJson
import com.cyrovio.schedule.core.network.ApiClient
import com.cyrovio.schedule.core.network.ApiException
import com.cyrovio.schedule.core.network.WebDavClient
import com.cyrovio.schedule.core.storage.AppPreferences

/**
 * WebDAV 备份：连接配置（只存本机，键名 campus_webdav_* 被 [BackupRestoreGate] 拒绝，不进备份），
 * 以及把允许备份的偏好键导出为 JSON / 从 JSON 预览与恢复。
 *
 * 备份文件：{"format":"ahut-schedule-backup","version":1,"createdAt":毫秒,"prefs":{键:值},"types":{键:类型}}，
 * types 记下 SharedPreferences 的原始类型（b/i/l/f/s/set），恢复时按原类型写回。
 */
class ScheduleBackup(private val prefs: AppPreferences) {

    val webDavAddress: String get() = prefs.getString(KEY_ADDRESS, "")
    val webDavUsername: String get() = prefs.getString(KEY_USERNAME, "")
    val webDavPassword: String get() = prefs.getString(KEY_PASSWORD, "")
    val webDavDirectory: String get() = prefs.getString(KEY_DIRECTORY, "")

    fun saveConnection(address: String, username: String, password: String, directory: String) {
        prefs.putString(KEY_ADDRESS, address.trim())
        prefs.putString(KEY_USERNAME, username.trim())
        prefs.putString(KEY_PASSWORD, password)
        prefs.putString(KEY_DIRECTORY, directory.trim())
    }

    /** 服务器地址 + 备份子目录（空则 ahut-schedule）。 */
    fun createClient(api: ApiClient): WebDavClient {
        if (webDavAddress.isBlank()) throw ApiException("请先填写 WebDAV 服务器地址")
        val dir = webDavDirectory.trim().trim('/').ifEmpty { DEFAULT_DIRECTORY }
        return WebDavClient(api, WebDavClient.normalizeFolder(webDavAddress) + dir, webDavUsername, webDavPassword)
    }

    /** 上传与预览读写同一个文件名，远端始终保留最新一份。 */
    fun fileName(): String = FILE_NAME

    fun exportJson(now: Long = System.currentTimeMillis()): String {
        val values = LinkedHashMap<String, Any?>()
        val types = LinkedHashMap<String, String>()
        for ((key, value) in prefs.exportAll().toSortedMap()) {
            if (value == null || !BackupRestoreGate.isAllowed(key)) continue
            values[key] = if (value is Set<*>) value.map { it.toString() } else value
            types[key] = typeOf(value)
        }
        return ImportJson.write(
            linkedMapOf("format" to FORMAT, "version" to 1, "createdAt" to now, "prefs" to values, "types" to types),
        )
    }

    data class Category(val label: String, val count: Int)

    data class Preview(
        val createdAt: Long,
        val totalKeys: Int,
        val rejectedKeys: Int,
        val categories: List<Category>,
    )

    data class RestoreResult(val restoredKeys: Int, val rejectedKeys: List<String>)

    /** 只解析，不写入本机。 */
    fun previewJson(json: String): Preview {
        val parsed = parse(json)
        val plan = BackupRestoreGate.plan(parsed.values)
        val categories = plan.accepted.keys.groupingBy { categoryOf(it) }.eachCount()
            .map { (label, count) -> Category(label, count) }
        return Preview(parsed.createdAt, parsed.values.size, plan.rejected.size, categories)
    }

    /** 只写回白名单键，按备份时的类型写入；被拒键原样报告。 */
    fun restoreJson(json: String): RestoreResult {
        val parsed = parse(json)
        val plan = BackupRestoreGate.plan(parsed.values)
        prefs.restoreEntries(plan.accepted.mapValues { (key, value) -> typed(value, parsed.types[key]) })
        return RestoreResult(plan.accepted.size, plan.rejectedKeys)
    }

    private class Parsed(val createdAt: Long, val values: Map<String, Any>, val types: Map<String, String>)

    private fun parse(json: String): Parsed {
        val root = runCatching { ImportJson.parseObject(json) }.getOrNull()
            ?: throw ApiException("备份文件不是有效的 JSON")
        if (root["format"] != FORMAT) throw ApiException("不是课表备份文件")
        val values = (root["prefs"] as? Map<*, *>) ?: throw ApiException("备份文件缺少 prefs")
        val types = (root["types"] as? Map<*, *>).orEmpty()
        return Parsed(
            (root["createdAt"] as? Number)?.toLong() ?: 0L,
            values.entries.filter { it.value != null }.associate { it.key.toString() to it.value!! },
            types.entries.associate { it.key.toString() to it.value.toString() },
        )
    }

    private fun typeOf(value: Any): String = when (value) {
        is Boolean -> "b"
        is Int -> "i"
        is Long -> "l"
        is Float, is Double -> "f"
        is Set<*> -> "set"
        else -> "s"
    }

    private fun typed(value: Any, type: String?): Any = when (type) {
        "i" -> (value as? Number)?.toInt() ?: value.toString()
        "l" -> (value as? Number)?.toLong() ?: value.toString()
        "f" -> (value as? Number)?.toFloat() ?: value.toString()
        "b" -> value == true || value == "true"
        "set" -> (value as? List<*>)?.map { it.toString() }?.toSet() ?: value.toString()
        else -> if (value is Number || value is Boolean) value else value.toString()
    }

    private fun categoryOf(key: String): String = when {
        key.startsWith("campus_courses") || key.startsWith("campus_schedule_courses_") -> "课程"
        key.startsWith("campus_time_") -> "作息"
        key.startsWith("campus_semester") || key.startsWith("campus_total_weeks") ||
            key.endsWith("_term") || key == "campus_holidays" -> "学期"
        key == "campus_custom_events" -> "自定义日程"
        key.startsWith("campus_schedule_") -> "多课表"
        key.startsWith("campus_bg") || key.startsWith("campus_background") || key.startsWith("monet_") -> "背景与莫奈配色"
        else -> "其他设置"
    }

    companion object {
        const val FORMAT = "ahut-schedule-backup"
        const val FILE_NAME = "ahut-schedule-backup.json"
        const val DEFAULT_DIRECTORY = "ahut-schedule"
        const val KEY_ADDRESS = "campus_webdav_address"
        const val KEY_USERNAME = "campus_webdav_username"
        const val KEY_PASSWORD = "campus_webdav_password"
        const val KEY_DIRECTORY = "campus_webdav_directory"
    }
}
