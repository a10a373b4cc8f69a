/*
 * Models a foldable device's posture and hinge and turns them into layout facts. Derived flags say
 * whether a usable hinge exists and whether content may span it. normalized clips the hinge to the
 * current window and works out its orientation again from the geometry. verticalSplit and
 * horizontalSplit call normalized first, then measure the two panes on either side of the hinge.
 * The companion builds preset tabletop, book and folded states, and describe renders a short
 * label.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

data class FoldableState(
    val posture: DevicePosture = DevicePosture.Unknown,
    val hinge: HingeBounds? = null,
    val hingeOrientation: HingeOrientation = HingeOrientation.None,
    val separating: Boolean = false,
    val occluding: Boolean = false,
    val foldProgress: Float = 0f
) {
    /**
     * False both when there is no hinge and when its bounds are degenerate.
     */
    val hasMeasuredHinge: Boolean
        get() = hinge?.isDegenerate == false

    /**
     * Also true when only an orientation is known without any bounds, so an orientation alone
     * counts as a hinge.
     */
    val hasHinge: Boolean
        get() = hasMeasuredHinge || hingeOrientation != HingeOrientation.None

    /**
     * The raw flag counts only when some hinge is present, so separating with no hinge reads as
     * false; isOccluding follows the same rule.
     */
    val isSeparating: Boolean
        get() = separating && hasHinge

    val isOccluding: Boolean
        get() = occluding && hasHinge

    val isHalfOpened: Boolean
        get() = posture.isHalfOpened

    val isTabletop: Boolean
        get() = posture == DevicePosture.Tabletop

    val isBook: Boolean
        get() = posture == DevicePosture.Book

    val isFolded: Boolean
        get() = posture == DevicePosture.Folded

    /**
     * True when there is no hinge at all, as well as when a hinge neither separates nor occludes.
     */
    val allowsContentAcrossHinge: Boolean
        get() = !isSeparating && !isOccluding

    /**
     * Non-finite values become 0 and the rest are clamped to 0..1, so 1.7 gives 1 and NaN gives 0.
     */
    val safeFoldProgress: Float
        get() = if (foldProgress.isFinite()) foldProgress.coerceIn(0f, 1f) else 0f

    fun normalized(windowWidthDp: Float, windowHeightDp: Float): FoldableState {
        val safeHinge = hinge?.normalized(windowWidthDp, windowHeightDp)
        // When bounds exist, the orientation comes from their geometry and overrides the stored
        // one. Without bounds, the stored orientation is kept. Degenerate bounds are dropped and
        // the orientation is reset to None.
        val safeOrientation = when {
            safeHinge == null -> hingeOrientation
            safeHinge.isDegenerate -> HingeOrientation.None
            safeHinge.isVertical -> HingeOrientation.Vertical
            else -> HingeOrientation.Horizontal
        }

        return copy(
            hinge = safeHinge?.takeUnless { it.isDegenerate },
            hingeOrientation = safeOrientation
        )
    }

    fun verticalSplit(windowWidthDp: Float, windowHeightDp: Float): FoldSplit? {
        val safe = normalized(windowWidthDp, windowHeightDp).hinge ?: return null
        if (!safe.isVertical || safe.isDegenerate) return null

        val safeWidth = sanitizeDimension(windowWidthDp, 360f)
        // The first pane ends at the hinge's left edge, and the second starts at its right edge.
        // For a window 800dp wide with a hinge from 388 to 412, both panes are 388 and the hinge
        // is 24. A pane under 1dp yields null.
        val leftWidth = safe.leftDp
        val rightWidth = (safeWidth - safe.rightDp)
        if (leftWidth < 1f || rightWidth < 1f) return null

        return FoldSplit(
            firstDp = leftWidth,
            secondDp = rightWidth,
            hingeDp = safe.widthDp,
            centerDp = safe.centerXDp,
            orientation = HingeOrientation.Vertical
        )
    }

    fun horizontalSplit(windowWidthDp: Float, windowHeightDp: Float): FoldSplit? {
        val safe = normalized(windowWidthDp, windowHeightDp).hinge ?: return null
        if (!safe.isHorizontal || safe.isDegenerate) return null

        val safeHeight = sanitizeDimension(windowHeightDp, 640f)
        // This is the same measurement as verticalSplit, taken along the height: the top pane ends
        // at the hinge's top edge and the bottom pane starts at its bottom edge.
        val topHeight = safe.topDp
        val bottomHeight = (safeHeight - safe.bottomDp)
        if (topHeight < 1f || bottomHeight < 1f) return null

        return FoldSplit(
            firstDp = topHeight,
            secondDp = bottomHeight,
            hingeDp = safe.heightDp,
            centerDp = safe.centerYDp,
            orientation = HingeOrientation.Horizontal
        )
    }

    fun describe(): String = buildString {
        append(posture.label)
        if (hasMeasuredHinge) {
            append(" · ")
            append(hingeOrientation.label)
            append(" ")
            // Thickness is the hinge height when the hinge is horizontal and its width otherwise,
            // rounded. It reads the stored hinge, not a normalized one.
            append((if (hinge?.isHorizontal == true) hinge?.heightDp else hinge?.widthDp)?.roundToInt() ?: 0)
            append("dp")
            if (isSeparating) append(" · 分离")
            if (isOccluding) append(" · 遮挡")
        } else {
            append(" · 无铰链数据")
        }
    }

    companion object {
        val None = FoldableState()

        fun tabletop(
            windowWidthDp: Float,
            windowHeightDp: Float,
            thicknessDp: Float = 24f,
            centerRatio: Float = 0.5f,
            separating: Boolean = true
        ): FoldableState {
            val safeWidth = sanitizeDimension(windowWidthDp, 360f)
            val safeHeight = sanitizeDimension(windowHeightDp, 640f)
            // Non-finite ratios fall back to 0.5, and other ratios are kept between 0.2 and 0.8.
            // With height 640 and ratio 0.9, the hinge centre lands at 512.
            val ratio = if (centerRatio.isFinite()) centerRatio.coerceIn(0.2f, 0.8f) else 0.5f
            return FoldableState(
                posture = DevicePosture.Tabletop,
                hinge = HingeBounds.horizontal(
                    centerYDp = safeHeight * ratio,
                    thicknessDp = thicknessDp,
                    widthDp = safeWidth
                ),
                hingeOrientation = HingeOrientation.Horizontal,
                separating = separating,
                occluding = false,
                foldProgress = 0.5f
            )
        }

        fun book(
            windowWidthDp: Float,
            windowHeightDp: Float,
            thicknessDp: Float = 24f,
            centerRatio: Float = 0.5f,
            separating: Boolean = true
        ): FoldableState {
            val safeWidth = sanitizeDimension(windowWidthDp, 360f)
            val safeHeight = sanitizeDimension(windowHeightDp, 640f)
            // Uses the same ratio rule as tabletop, applied to the width to place a vertical
            // hinge.
            val ratio = if (centerRatio.isFinite()) centerRatio.coerceIn(0.2f, 0.8f) else 0.5f
            return FoldableState(
                posture = DevicePosture.Book,
                hinge = HingeBounds.vertical(
                    centerXDp = safeWidth * ratio,
                    thicknessDp = thicknessDp,
                    heightDp = safeHeight
                ),
                hingeOrientation = HingeOrientation.Vertical,
                separating = separating,
                occluding = false,
                foldProgress = 0.5f
            )
        }

        /**
         * Has no bounds and no orientation, so hasHinge is false and content may span the whole
         * window.
         */
        fun folded(): FoldableState = FoldableState(
            posture = DevicePosture.Folded,
            hingeOrientation = HingeOrientation.None,
            foldProgress = 1f
        )
    }
}
