/*
 * Orientation presets, each pairing a stable id with a display label.
 */
package com.cyrovio.schedule.core.domain.poster

// ---------- Orientation ----------
/**
 * 海报方向预设。
 */
enum class PosterOrientation(val id: String, val label: String) {
    PORTRAIT("portrait", "竖版"),
    LANDSCAPE("landscape", "横版"),
    SQUARE("square", "方形");

    companion object {
        /**
         * Matching ignores case, so "Square" gives SQUARE, while an unknown id such as "wide"
         * falls back to PORTRAIT.
         */
        fun fromId(id: String): PosterOrientation =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: PORTRAIT
    }
}
