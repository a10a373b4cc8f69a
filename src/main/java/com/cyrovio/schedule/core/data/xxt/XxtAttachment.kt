/*
 * Represents an attachment's name, URL and optional size, built from either a bare URL string or a
 * map whose fields are looked up under several alternative keys via XxtField helpers; other inputs
 * yield null.
 */
package com.cyrovio.schedule.core.data.xxt

data class XxtAttachment(
    val name: String,
    val url: String,
    val sizeBytes: Long? = null,
) {
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "name" to name,
        "url" to url,
        "sizeBytes" to sizeBytes,
    )

    companion object {
        private val URL_KEYS = listOf("url", "fileUrl", "downloadUrl", "href", "link")
        private val NAME_KEYS = listOf("name", "fileName", "filename", "title")
        private val SIZE_KEYS = listOf("sizeBytes", "size", "fileSize")

        fun fromAny(value: Any?): XxtAttachment? = when (value) {
            is String -> {
                val url = value.trim()
                if (url.isEmpty()) null else XxtAttachment(nameOf(url), url, null)
            }

            is Map<*, *> -> {
                val map = XxtField.stringMap(value) ?: return null
                val url = XxtField.text(map, URL_KEYS)
                val name = XxtField.text(map, NAME_KEYS)
                val size = XxtField.longOf(XxtField.first(map, SIZE_KEYS))
                // Null only if both url and name are empty; an empty name is derived from the URL.
                if (url.isEmpty() && name.isEmpty()) null
                else XxtAttachment(name.ifEmpty { nameOf(url) }, url, size)
            }

            else -> null
        }

        private fun nameOf(url: String): String =
            url.substringBefore('?').substringAfterLast('/').ifBlank { "附件" }
    }
}
