/*
 * Splits a whole pixel budget into tracks after subtracting gaps; distributeDp converts dp to px
 * first, and imbalance measures the spread.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/** 把整数像素预算稳定分配到列/行，余数逐一分给靠前的列。 */
object PixelTrackSolver {
    fun distribute(
        availablePx: Int,
        columns: Int,
        gapPx: Int = 0,
    ): IntArray {
        val count = columns.coerceAtLeast(1)
        // Gaps wider than the available space leave zero for every track.
        val usable = (availablePx - gapPx.coerceAtLeast(0) * (count - 1)).coerceAtLeast(0)
        val base = usable / count
        val remainder = usable % count
        // Example: 101 px, 3 columns and a 5 px gap leave 91 usable, giving 31, 30, 30, so
        // imbalance never exceeds 1.
        return IntArray(count) { index -> base + if (index < remainder) 1 else 0 }
    }

    fun distributeDp(
        availableDp: Float,
        density: Float,
        columns: Int,
        gapDp: Float,
    ): IntArray = distribute(
        availablePx = (availableDp * density).roundToInt().coerceAtLeast(0),
        columns = columns,
        gapPx = (gapDp * density).roundToInt().coerceAtLeast(0),
    )

    fun imbalance(tracks: IntArray): Int {
        if (tracks.isEmpty()) return 0
        return (tracks.maxOrNull() ?: 0) - (tracks.minOrNull() ?: 0)
    }
}
