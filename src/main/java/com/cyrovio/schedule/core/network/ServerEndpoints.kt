package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.storage.AppPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 服务器地址：主后端 [apiBase] 与学习通后端 [xxtBase]，保存在设置项 campus_server_endpoints
 * （JSON：apiBase / xxtBase / via）。[hydrate] 读出保存的地址，[resolve] 给出当前地址及来源，
 * [applyManual] 先探测新地址能否应答，能应答才保存生效。
 */
class ServerEndpoints(private val prefs: AppPreferences) {

    /** 地址来源：手动设置 / 已保存 / 未配置。 */
    enum class Via { manual, stored, none }

    data class Resolution(val apiBase: String, val xxtBase: String, val via: Via)

    @get:JvmName("apiBaseValue")
    var apiBase: String = ""
        private set

    var xxtBase: String = ""
        private set

    private var via = Via.none

    fun getApiBase(): String = apiBase

    /** 读出已保存的地址；没有保存时两者为空。 */
    fun hydrate() {
        val saved = runCatching { JSONObject(prefs.getString(KEY) ?: "") }.getOrNull()
        apiBase = normalize(saved?.optString("apiBase").orEmpty()) ?: ""
        xxtBase = normalize(saved?.optString("xxtBase").orEmpty()) ?: ""
        via = when {
            apiBase.isEmpty() -> Via.none
            saved?.optString("via") == Via.manual.name -> Via.manual
            else -> Via.stored
        }
    }

    suspend fun resolve(): Resolution {
        hydrate()
        return Resolution(apiBase, xxtBase, via)
    }

    /**
     * 手动设置地址。api 必须是 http(s) 地址且探测有应答；xxt 留空则沿用当前地址。
     * 不通过时返回 false，当前地址保持不变。
     */
    suspend fun applyManual(api: String, xxt: String): Boolean {
        val newApi = normalize(api) ?: return false
        val newXxt = if (xxt.isBlank()) xxtBase else normalize(xxt) ?: return false
        if (!probe(newApi)) return false
        apiBase = newApi
        xxtBase = newXxt
        via = Via.manual
        prefs.putString(KEY, JSONObject().put("apiBase", apiBase).put("xxtBase", xxtBase).put("via", via.name).toString())
        return true
    }

    /** 探测主后端：/api/signin-lock 回 JSON 即视为可用。 */
    private suspend fun probe(base: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL("$base/api/signin-lock").openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            try {
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                JSONObject(text).has("success")
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)
    }

    private fun normalize(raw: String): String? {
        val s = raw.trim().trimEnd('/')
        if (!(s.startsWith("http://") || s.startsWith("https://")) || s.length <= 8) return null
        return s
    }

    companion object {
        const val KEY = "campus_server_endpoints"
    }
}
