package com.cyrovio.schedule.core.network

import com.cyrovio.schedule.core.storage.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 后端地址：App 自己的后端 [apiBase] 与学习通后端 [xxtBase]。
 *
 * 持久化在设置键 `campus_server_endpoints`（JSON：apiBase、xxtBase、via）。
 *  - [hydrate] 从设置载入；
 *  - [resolve] 得出本次启动使用的地址与来源；
 *  - [applyManual] 校验用户填写的地址并探测后端有响应后才保存生效。
 * 未配置时两者为空串，各 Api 以「服务器地址未配置」失败。
 */
class ServerEndpoints(private val prefs: AppPreferences) {

    /** 地址来源。 */
    enum class Via { MANUAL, SAVED, NONE }

    data class Resolution(val apiBase: String, val xxtBase: String, val via: Via)

    @Volatile var apiBase: String = ""
        private set
    @Volatile var xxtBase: String = ""
        private set
    @Volatile var via: Via = Via.NONE
        private set

    init { load() }

    @JvmName("currentApiBase")
    fun getApiBase(): String = apiBase

    /** 从设置载入已保存的地址。 */
    suspend fun hydrate() { load() }

    /** 解析本次使用的地址：已保存的为准，否则未配置。 */
    suspend fun resolve(): Resolution {
        load()
        return Resolution(apiBase, xxtBase, via)
    }

    /**
     * 手动设置地址。[api] 必须是 http(s) 网址，且 `/api/version` 有 HTTP 响应；[xxt] 为空时保留当前学习通地址。
     * 任一不满足返回 false，当前地址不变。
     */
    suspend fun applyManual(api: String, xxt: String): Boolean {
        val newApi = normalize(api) ?: return false
        val newXxt = if (xxt.isBlank()) xxtBase else normalize(xxt) ?: return false
        if (!responds(newApi)) return false
        save(newApi, newXxt, Via.MANUAL)
        return true
    }

    private fun load() {
        val raw = prefs.getString(KEY) ?: run {
            apiBase = ""; xxtBase = ""; via = Via.NONE
            return
        }
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
        apiBase = normalize(o.optString("apiBase")).orEmpty()
        xxtBase = normalize(o.optString("xxtBase")).orEmpty()
        via = when {
            apiBase.isEmpty() && xxtBase.isEmpty() -> Via.NONE
            o.optString("via").equals(Via.MANUAL.name, ignoreCase = true) -> Via.MANUAL
            else -> Via.SAVED
        }
    }

    private fun save(api: String, xxt: String, source: Via) {
        prefs.putString(KEY, JSONObject().put("apiBase", api).put("xxtBase", xxt).put("via", source.name).toString())
        apiBase = api
        xxtBase = xxt
        via = source
    }

    private suspend fun responds(base: String): Boolean = withContext(Dispatchers.IO) {
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build()
        runCatching {
            client.newCall(Request.Builder().url("$base/api/version").get().build()).execute().use { it.code in 200..499 }
        }.getOrDefault(false)
    }

    companion object {
        const val KEY = "campus_server_endpoints"

        /** 去空白与结尾斜杠；不是 http(s) 网址时返回 null。 */
        fun normalize(raw: String): String? {
            val s = raw.trim().trimEnd('/')
            if (!s.startsWith("http://", ignoreCase = true) && !s.startsWith("https://", ignoreCase = true)) return null
            return s.takeIf { it.toHttpUrlOrNull() != null }
        }
    }
}
