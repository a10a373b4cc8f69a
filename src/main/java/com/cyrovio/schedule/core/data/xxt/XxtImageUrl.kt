/*
 * Turns a relative or protocol-relative resource URL into an https one on a fixed host, then
 * rewrites three known size segments to one fixed size; blank input gives "".
 */
package com.cyrovio.schedule.core.data.xxt

/** Normalizes a resource URL to a usable https URL. Pure string ops. */
object XxtImageUrl {
    private val SIZE_PATTERN = Regex("""/star3/(origin|193_114c|170_106c)/""")
    const val HOST = "https://p.ananas.chaoxing.com"

    fun normalize(raw: String?): String {
        var url = raw?.trim().orEmpty()
        if (url.isEmpty()) return ""
        url = when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("http://") -> "https://" + url.removePrefix("http://")
            url.startsWith("/") -> HOST + url
            else -> url
        }
        return url.replace(SIZE_PATTERN, "/star3/270_169c/")
    }
}
