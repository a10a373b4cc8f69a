package com.cyrovio.schedule.core.domain.poster

enum class PosterTemplateId(val id: String, val label: String) {
    CLASSIC("classic", "经典"),
    MINIMAL("minimal", "极简"),
    MAGAZINE("magazine", "杂志"),
    CARD("card", "卡片"),
    DARK("dark", "暗夜"),
    JOURNAL("journal", "手账");

    companion object {
        /** 未知 id 回落到 [CLASSIC]。 */
        fun fromId(id: String): PosterTemplateId = entries.firstOrNull { it.id == id } ?: CLASSIC
    }
}
