/*
 * Wraps a text response and offers lenient JSON parsing plus header reads that ignore case.
 */
package com.cyrovio.schedule.core.network

import org.json.JSONObject

/** 文本响应；[json] 将响应体解析为 JSONObject，空体或非法 JSON 降级为空对象。 */
data class ApiResult(
    val status: Int,
    val body: String,
    val headers: Map<String, List<String>> = emptyMap()
) {
    fun json(): JSONObject = try {
        if (body.isBlank()) JSONObject() else JSONObject(body)
    } catch (e: Exception) {
        JSONObject()
    }

    /**
     * Returns the first value of the first key that matches ignoring case, or null if no key
     * matches or its list is empty.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
