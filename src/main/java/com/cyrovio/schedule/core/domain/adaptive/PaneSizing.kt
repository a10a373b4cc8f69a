/*
 * Holds the widths of side-by-side panes in an available width, with a fixed gap between
 * neighbours, and derives totals, leftover space and ratios from them. solve builds one from raw
 * inputs. It cleans up the gap and the per-pane min, max and preferred widths. If the mins cannot
 * fit, it shrinks them proportionally and marks the result compressed. Otherwise it grows panes
 * from their mins toward preferred, then toward max, and finally scales the result down if it
 * overflows.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max

data class PaneSizing(
    val availableWidthDp: Float,
    val gapDp: Float,
    val widths: List<Float>,
    val compressed: Boolean = false,
    val basis: PaneBasis = PaneBasis.Width,
) {
    val paneCount: Int
        get() = widths.size

    /**
     * Gaps sit only between panes, so n panes have n-1 gaps; for example, three widths with gapDp
     * 12 give 24.
     */
    val gapsTotalDp: Float
        get() = if (widths.size <= 1) 0f else gapDp * (widths.size - 1)

    val totalWidthDp: Float
        get() = widths.sum() + gapsTotalDp

    val leftoverDp: Float
        get() = max(0f, availableWidthDp - totalWidthDp)

    /**
     * The 0.5 dp slack absorbs float rounding from the scaling in solve. An empty widths list
     * passes the first test vacuously.
     */
    fun isValid(): Boolean =
        widths.all { it.isFinite() && it > 0f } &&
            totalWidthDp <= availableWidthDp + 0.5f

    /**
     * An out-of-range index yields 0 instead of throwing.
     */
    fun widthAt(index: Int): Float =
        widths.getOrElse(index) { 0f }

    fun extentAt(index: Int): Float = widthAt(index)

    fun ratios(): List<Float> {
        val total = widths.sum()
        // Gaps are excluded, and a zero total gives all-zero ratios rather than dividing by zero.
        if (total <= 0f) return widths.map { 0f }
        return widths.map { it / total }
    }

    companion object {
        val Empty = PaneSizing(availableWidthDp = 0f, gapDp = 0f, widths = emptyList())

        fun solve(
            availableWidthDp: Float,
            preferredWidths: List<Float>,
            minWidths: List<Float>,
            maxWidths: List<Float> = emptyList(),
            gapDp: Float = 12f,
        ): PaneSizing {
            val count = preferredWidths.size
            if (count == 0) return Empty

            val avail = sanitizeDimension(availableWidthDp, 1f)
            val gap = if (gapDp.isFinite()) gapDp.coerceAtLeast(0f) else 0f
            val totalGap = (count - 1) * gap
            // This is the width left for panes after the gaps: available width 1000 with three
            // panes and gap 12 gives 976.
            val distributable = max(0f, avail - totalGap)

            // Resolve min/max per pane
            val minW = (0 until count).map { idx ->
                val m = minWidths.getOrElse(idx) { 120f }
                // A missing, non-finite or non-positive min falls back to 120.
                if (m.isFinite() && m > 0f) m else 120f
            }
            val maxW = (0 until count).map { idx ->
                val m = maxWidths.getOrElse(idx) { distributable }
                val safe = if (m.isFinite() && m > 0f) m else distributable
                // Each max is raised to at least its min, so the clamp of preferred below always
                // has a valid range.
                max(minW[idx], safe)
            }

            // Clamp preferred
            val preferred = (0 until count).map { idx ->
                val p = preferredWidths[idx]
                val safe = if (p.isFinite() && p > 0f) p else minW[idx]
                safe.coerceIn(minW[idx], maxW[idx])
            }

            val sumMin = minW.sum()

            // Strategy 1: Compressed — scale min widths down to fit
            if (sumMin > distributable) {
                // For example, mins 400 and 400 with 600 distributable give scale 0.75, so each
                // pane is 300. The 1 dp floor can push the sum over, which fitWithin then
                // corrects.
                val scale = if (sumMin > 0f) distributable / sumMin else 1f
                val compressed = minW.map { max(1f, it * scale) }
                    .fitWithin(distributable)
                return PaneSizing(
                    availableWidthDp = avail,
                    gapDp = gap,
                    widths = compressed,
                    compressed = true,
                )
            }

            // Strategy 2: Start from min, expand toward preferred
            val widths = minW.toMutableList()
            var leftover = distributable - sumMin

            // Compute elasticity: how much each pane wants above its min
            val elasticities = (0 until count).map { max(0f, preferred[it] - widths[it]) }
            val totalElasticity = elasticities.sum()

            // The thresholds skip negligible remainders and avoid dividing by a near-zero total.
            if (leftover > 0.01f && totalElasticity > 0.01f) {
                // Distribute leftover proportional to elasticity, capped at each pane's elasticity
                for (idx in 0 until count) {
                    // With leftover 100 and elasticities 60 and 20, the shares are 75 and 25,
                    // capped to 60 and 20. Recomputing gives 20 still left over.
                    val share = elasticities[idx] * leftover / totalElasticity
                    widths[idx] += share.coerceAtMost(elasticities[idx])
                }
                leftover = distributable - widths.sum()
            }

            // Strategy 3: If still leftover, push panes toward their max,
            // proportional to their remaining capacity
            var remaining = leftover
            // Each pass gives each pane a share proportional to its remaining room up to its max.
            // If the room exceeds the remainder, one pass uses it all; otherwise every pane
            // reaches its max and the next pass stops. Any surplus stays as leftoverDp.
            for (pass in 0 until 8) {
                if (remaining <= 0.05f) break
                val capacities = (0 until count).map { max(0f, maxW[it] - widths[it]) }
                val totalCapacity = capacities.sum()
                if (totalCapacity <= 0.05f) break
                for (idx in 0 until count) {
                    if (capacities[idx] <= 0f) continue
                    val grow = (capacities[idx] * remaining / totalCapacity).coerceAtMost(capacities[idx])
                    widths[idx] += grow
                }
                remaining = distributable - widths.sum()
            }

            return PaneSizing(
                availableWidthDp = avail,
                gapDp = gap,
                widths = widths.fitWithin(distributable),
                compressed = false,
            )
        }

        /** Ensure total width doesn't exceed content width. */
        private fun List<Float>.fitWithin(contentWidth: Float): List<Float> {
            val total = sum()
            return if (total <= contentWidth + 0.01f || total <= 0f) this
            else {
                val scale = contentWidth / total
                map { it * scale }
            }
        }
    }
}
