/*
 * Badge styles, each with a stored id and a display label.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterBadgeStyle(val id: String, val label: String) {
    PILL("pill", "胶囊"),
    SQUARE("square", "方角"),
    CIRCLE("circle", "圆形"),
    TAG("tag", "吊牌"),
    TAPE("tape", "纸胶带"),
    UNDERLINE("underline", "下划线"),
    ;
    /**
     * Unmatched ids fall back to PILL instead of throwing.
     */
    companion object { fun fromId(id: String): PosterBadgeStyle = entries.firstOrNull { it.id == id } ?: PILL }
}
