/*
 * Lists four font families keyed by lowercase string ids, so that a saved id maps back to an
 * entry.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 海报字族。找不到对应 id 时回落到 [Sans]。
 */
enum class PosterFontFamily(val id: String) {
    Sans("sans"),
    Serif("serif"),
    Mono("mono"),
    Rounded("rounded");

    companion object {
        fun fromId(id: String): PosterFontFamily =
            entries.firstOrNull { it.id == id } ?: Sans
    }
}
