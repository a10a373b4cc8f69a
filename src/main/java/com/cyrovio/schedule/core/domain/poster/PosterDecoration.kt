/*
 * Lists the poster decorations, each carrying a lowercase string id that matches its constant
 * name.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterDecoration(val id: String) {
    RULE_FRAME("rule_frame"),
    CORNER_MARKS("corner_marks"),
    PAGE_MARK("page_mark"),
    SHADOW("shadow"),
    COVER_LINES("cover_lines"),
    STAMP("stamp"),
    GLOW("glow"),
    SCANLINES("scanlines"),
    WASHI("washi"),
    PUNCH_HOLES("punch_holes"),
    PAPER_GRAIN("paper_grain"),
    DOT_ACCENT("dot_accent"),
    COLUMN_CARDS("column_cards"),
    TAPE("tape"),
    ;

    companion object {
        /**
         * Collects the given decorations into a set, so repeated arguments appear once.
         */
        fun setOf(vararg values: PosterDecoration): Set<PosterDecoration> =
            values.toSet()
    }
}
