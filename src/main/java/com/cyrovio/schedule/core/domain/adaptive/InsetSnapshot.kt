/*
 * Holds one snapshot of nine kinds of system insets in dp, each defaulting to EdgeInsets.Zero, and
 * derives combined views from them. safeDrawing is built on systemBars, which joins status,
 * navigation and gesture-handle insets; systemGestures, tappableElement, hinge and ime feed
 * neither union. of(kind) reads one field by InsetKind, and sanitized() rebuilds the snapshot
 * field by field. The companion supplies Zero and preset snapshots for a typical phone, a
 * landscape cutout and a book-style hinge.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max

/**
 * 系统窗口 inset（一个快照）。
 *
 * 所有 [EdgeInsets] 的数值单位均为 dp。
 */
data class InsetSnapshot(
    val statusBars: EdgeInsets = EdgeInsets.Zero,
    val navigationBars: EdgeInsets = EdgeInsets.Zero,
    val gestureHandle: EdgeInsets = EdgeInsets.Zero,
    val displayCutout: EdgeInsets = EdgeInsets.Zero,
    val ime: EdgeInsets = EdgeInsets.Zero,
    val hinge: EdgeInsets = EdgeInsets.Zero,
    val systemGestures: EdgeInsets = EdgeInsets.Zero,
    val tappableElement: EdgeInsets = EdgeInsets.Zero,
    val waterfall: EdgeInsets = EdgeInsets.Zero,
) {

    /**
     * A getter with no backing field, so the union is recomputed on every read and always matches
     * the current fields.
     */
    val systemBars: EdgeInsets
        get() = statusBars.union(navigationBars).union(gestureHandle)

    /**
     * Adds cutout and waterfall on top of systemBars. It leaves out the keyboard and hinge, so
     * callers must add those separately.
     */
    val safeDrawing: EdgeInsets
        get() = systemBars.union(displayCutout).union(waterfall)

    /**
     * Only the bottom edge is checked, against a 0.5 threshold. For example, typical(imeHeightDp =
     * 300f) gives ime.bottom 300 and so true, while a bottom of 0.4 counts as no keyboard.
     */
    val hasIme: Boolean get() = ime.bottom > 0.5f
    /**
     * Unlike hasIme, this check and hasHinge use equality with EdgeInsets.Zero rather than a
     * threshold, so they are true only when the insets are not equal to Zero.
     */
    val hasCutout: Boolean get() = displayCutout != EdgeInsets.Zero
    val hasHinge: Boolean get() = hinge != EdgeInsets.Zero

    /** 导航栏、手势条、挖孔与键盘中的最大底边。 */
    val maxBottom: Float
        get() = max(
            max(navigationBars.bottom, gestureHandle.bottom),
            max(displayCutout.bottom, ime.bottom),
        )

    /**
     * The when has no else branch, so adding an InsetKind entry stops compilation until it is
     * mapped to a field here.
     */
    fun of(kind: InsetKind): EdgeInsets = when (kind) {
        InsetKind.StatusBars -> statusBars
        InsetKind.NavigationBars -> navigationBars
        InsetKind.GestureHandle -> gestureHandle
        InsetKind.DisplayCutout -> displayCutout
        InsetKind.Ime -> ime
        InsetKind.Hinge -> hinge
        InsetKind.SystemGestures -> systemGestures
        InsetKind.TappableElement -> tappableElement
        InsetKind.Waterfall -> waterfall
    }

    /** 对每一项 inset 分别调用 [EdgeInsets.sanitized]。 */
    fun sanitized(): InsetSnapshot = InsetSnapshot(
        statusBars = statusBars.sanitized(),
        navigationBars = navigationBars.sanitized(),
        gestureHandle = gestureHandle.sanitized(),
        displayCutout = displayCutout.sanitized(),
        ime = ime.sanitized(),
        hinge = hinge.sanitized(),
        systemGestures = systemGestures.sanitized(),
        tappableElement = tappableElement.sanitized(),
        waterfall = waterfall.sanitized(),
    )

    companion object {
        // Built only from the constructor defaults, so every one of its nine fields is
        // EdgeInsets.Zero.
        val Zero: InsetSnapshot = InsetSnapshot()

        /** 普通手机：顶 24、底 48、手势底 24、无键盘、无挖孔、无合页。 */
        fun typical(
            statusTopDp: Float = 24f,
            navigationBottomDp: Float = 48f,
            gestureBottomDp: Float = 24f,
            imeHeightDp: Float = 0f,
        ): InsetSnapshot = InsetSnapshot(
            statusBars = EdgeInsets(top = statusTopDp),
            navigationBars = EdgeInsets(bottom = navigationBottomDp),
            gestureHandle = EdgeInsets(bottom = gestureBottomDp),
            ime = EdgeInsets(bottom = imeHeightDp),
        )

        /** 横屏刘海：左侧挖孔 32dp；底部回到普通导航。 */
        fun landscapeCutout(): InsetSnapshot = InsetSnapshot(
            statusBars = EdgeInsets(top = 24f),
            navigationBars = EdgeInsets(bottom = 48f),
            gestureHandle = EdgeInsets(bottom = 24f),
            displayCutout = EdgeInsets(left = 32f),
        )

        /** 书本型可折叠屏：铰链占用左侧 thicknessDp（默认 24dp）。 */
        fun bookHinge(thicknessDp: Float = 24f): InsetSnapshot = InsetSnapshot(
            statusBars = EdgeInsets(top = 24f),
            gestureHandle = EdgeInsets(bottom = 24f),
            hinge = EdgeInsets(left = thicknessDp),
        )
    }
}
