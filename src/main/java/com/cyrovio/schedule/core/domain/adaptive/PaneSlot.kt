/*
 * Names up to three pane slots in a fixed order, each with a display label; next and previous stay
 * put at the ends instead of wrapping.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** Semantic pane slot in an adaptive layout. */
enum class PaneSlot(val label: String, val order: Int) {
    Primary("主栏", 0),
    Secondary("详情栏", 1),
    Tertiary("辅助栏", 2);

    fun next(): PaneSlot {
        val nextIdx = ordinal + 1
        return if (nextIdx < entries.size) entries[nextIdx] else this
    }

    fun previous(): PaneSlot {
        val prevIdx = ordinal - 1
        return if (prevIdx >= 0) entries[prevIdx] else this
    }

    companion object {
        fun at(index: Int): PaneSlot =
            entries.getOrElse(index.coerceIn(0, entries.lastIndex)) { Primary }

        /**
         * The count is clamped to 1..3, so zero or a negative count still yields Primary.
         */
        fun visible(count: Int): List<PaneSlot> =
            entries.take(count.coerceIn(1, 3))
    }
}
