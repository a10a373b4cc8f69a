/*
 * Block styles, each with a stable id and a display label, for poster course blocks.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterBlockStyle(val id: String, val label: String) {
    TINTED("tinted", "淡色块"),
    OUTLINE("outline", "描边块"),
    SOLID("solid", "实色块"),
    MAGAZINE_SOLID("magazine_solid", "杂志色块"),
    CARD("card", "卡片"),
    GLASS("glass", "玻璃"),
    STICKY("sticky", "便签"),
    ;

    companion object {
        /**
         * Unknown ids fall back to TINTED.
         */
        fun fromId(id: String): PosterBlockStyle = entries.find { it.id == id } ?: TINTED
    }
}
