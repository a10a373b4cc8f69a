/*
 * Fixed set of poster themes with stored ids and labels; fromId falls back to INK for any
 * unmatched id.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterThemeId(val id: String, val label: String) {
    INK("ink", "靛青"),
    MIST("mist", "雾白"),
    EDITORIAL("editorial", "杂志红"),
    SAND("sand", "沙丘"),
    MIDNIGHT("midnight", "午夜"),
    KRAFT("kraft", "牛皮纸");

    companion object {
        fun fromId(id: String): PosterThemeId = entries.firstOrNull { it.id == id } ?: INK
    }
}
