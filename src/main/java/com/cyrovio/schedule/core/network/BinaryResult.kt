/*
 * Carries raw response bytes with headers; a header lookup ignores case and yields only the first
 * value, or null.
 */
package com.cyrovio.schedule.core.network

/** 二进制响应，保留响应头供调用方读取。 */
data class BinaryResult(
    val bytes: ByteArray,
    val headers: Map<String, List<String>> = emptyMap()
) {
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
