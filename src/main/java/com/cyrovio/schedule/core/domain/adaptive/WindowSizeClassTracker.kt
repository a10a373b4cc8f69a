/*
 * Keeps the last WindowSizeClass2 in current and updates it on each call to update. A call
 * sanitizes the size, builds a candidate, and then passes the width class and the height class
 * through helpers that compare them with the classes already held. If either class is held back,
 * the result is rebuilt with the stabilized classes. transitions grows only when the width class
 * or the height class changes, and reset replaces current without touching transitions.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 带滞回的窗口尺寸分类跟踪器。
 *
 * 宽度 / 高度分类仅在越过边界 ± band 后才切换，避免在边界附近反复横跳；
 * 输出的仍然是 [WindowSizeClass2]。
 */
class WindowSizeClassTracker(
    initial: WindowSizeClass2 = WindowSizeClass2.of(widthDp = 360f, heightDp = 640f),
    /** 滞回宽度（dp）：仅当 widthDp 越过下一档 minWidth ± band 才触发切换。 */
    private val widthHysteresisDp: Float = 24f,
    /** 高度滞回（dp）。 */
    private val heightHysteresisDp: Float = 16f,
) {
    var current: WindowSizeClass2 = initial
        private set

    /** 累计切换次数（包括滞回后的稳定切换）。 */
    var transitions: Int = 0
        private set

    /**
     * A non-finite hysteresis value becomes 0, which turns hysteresis off. Any other value is
     * limited to the range 0 to 80 dp.
     */
    private val widthBand = widthHysteresisDp.takeIf { it.isFinite() }?.coerceIn(0f, 80f) ?: 0f
    private val heightBand = heightHysteresisDp.takeIf { it.isFinite() }?.coerceIn(0f, 80f) ?: 0f

    /**
     * 用最新窗口尺寸 + 字号 + 折叠态刷新分类。返回新 [WindowSizeClass2]（可能与之前不同）。
     *
     * 滞回规则：
     * - 升档越过 minWidth + band 才算"升档稳定"；
     * - 降档跌破 minWidth - band 才算"降档稳定"；
     * - 高度同理。
     */
    fun update(
        widthDp: Float,
        heightDp: Float,
        fontScale: Float = current.fontScale,
        fold: FoldableState = current.fold,
    ): WindowSizeClass2 {
        val safeW = sanitizeDimension(widthDp, 360f)
        val safeH = sanitizeDimension(heightDp, 640f)
        val candidate = WindowSizeClass2.from(
            widthDp = safeW,
            heightDp = safeH,
            fontScale = fontScale,
            fold = fold,
        )

        val nextWidth = stableWidthClass(
            measured = candidate.widthClass,
            previous = current.widthClass,
            widthDp = safeW,
        )
        val nextHeight = stableHeightClass(
            measured = candidate.heightClass,
            previous = current.heightClass,
            heightDp = safeH,
        )

        val merged = if (nextWidth != candidate.widthClass ||
            nextHeight != candidate.heightClass
        ) {
            // Every field except the two classes still comes from the measured size, font scale
            // and fold.
            WindowSizeClass2.from(safeW, safeH, fontScale, fold).copy(
                widthClass = nextWidth,
                heightClass = nextHeight,
            )
        } else {
            candidate
        }

        // Changes in font scale or fold alone leave transitions unchanged.
        if (merged.widthClass != current.widthClass ||
            merged.heightClass != current.heightClass
        ) {
            transitions += 1
        }
        current = merged
        return merged
    }

    /** 用一个已测得的 [WindowSizeClass2] 的尺寸、字号与折叠态刷新（同样经过滞回）。 */
    fun update(measured: WindowSizeClass2): WindowSizeClass2 =
        update(measured.widthDp, measured.heightDp, measured.fontScale, measured.fold)

    /** 把跟踪器重置为指定值。 */
    fun reset(next: WindowSizeClass2) {
        // transitions is not cleared, and the next update applies hysteresis starting from next.
        current = next
    }

    // --- internals ---

    private fun stableWidthClass(
        measured: WindowWidthClass,
        previous: WindowWidthClass,
        widthDp: Float,
    ): WindowWidthClass {
        // When the band is 0, the measured class is used with no hysteresis.
        if (measured == previous || widthBand <= 0f) return measured
        // 升档：必须突破 minWidth + band
        if (measured.ordinal > previous.ordinal) {
            // A jump over several classes that falls inside the target's band settles on the next lower class.
            // Example with band 24: Compact→Medium needs width ≥ 624, so 610 stays Compact.
            val required = measured.minWidthDp + widthBand
            if (widthDp < required) {
                // The upward step moves down one class at a time and ends once measured equals
                // previous. Example with a band of 24: previous is Compact and width is 850, so
                // Expanded needs 864. It then tries Medium, which needs 624, so the result is
                // Medium.
                return stableWidthClass(WindowWidthClass.values()[measured.ordinal - 1], previous, widthDp)
            }
            return measured
        }
        // 降档：必须跌破 (previous.minWidth - band) 才允许降（即仍然维持 previous）
        val required = previous.minWidthDp - widthBand
        // Example with a band of 24: previous is Medium and the required width is 576. A width of
        // 590 stays Medium, while 570 drops to Compact. A downward move goes straight to the
        // measured class, even across several classes.
        if (widthDp >= required) return previous
        return measured
    }

    private fun stableHeightClass(
        measured: WindowHeightClass,
        previous: WindowHeightClass,
        heightDp: Float,
    ): WindowHeightClass {
        if (measured == previous || heightBand <= 0f) return measured
        if (measured.ordinal > previous.ordinal) {
            val required = measured.minHeightDp + heightBand
            // Unlike width, a height upgrade that falls short goes back to previous rather than
            // stepping down one class at a time.
            if (heightDp < required) return previous
            return measured
        }
        val required = previous.minHeightDp - heightBand
        if (heightDp >= required) return previous
        return measured
    }
}
