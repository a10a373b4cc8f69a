/*
 * Collects the inputs for laying out content around system insets: the window size, the inset
 * snapshot, which bars are drawn, the IME state and the fold. The getters clean these values
 * before use. Width and height fall back to 412 and 915 dp, and the fold is normalized against
 * those cleaned sizes. The IME fraction counts only when the IME is visible and keyboard avoidance
 * is on. A NaN fraction becomes 0 and 1.4 becomes 1, so a 300 dp IME at fraction 0.5 gives 150 dp.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 各覆盖元素的声明高度与模式。 */
data class InsetsRequest(
    val snapshot: InsetSnapshot = InsetSnapshot.Zero,
    val windowWidthDp: Float = 412f,
    val windowHeightDp: Float = 915f,
    val topBarDrawn: Boolean = true,
    val bottomBarDrawn: Boolean = true,
    val railDrawn: Boolean = false,
    val edgeToEdge: Boolean = true,
    val imeVisible: Boolean = false,
    val imeFraction: Float = 0f,
    val imeOwner: ImeOwner = ImeOwner.Content,
    val cutoutMode: CutoutMode = CutoutMode.Default,
    val topBarHeightDp: Float = 58f,
    val bottomBarHeightDp: Float = 60f,
    val railWidthDp: Float = 76f,
    val floatingSpacingDp: Float = 16f,
    val floatingClearanceDp: Float = 0f,
    val fold: FoldableState = FoldableState.None,
    val layoutOwnsHinge: Boolean = true,
    val keyboardAvoidance: Boolean = true,
    val fontScale: Float = 1f,
) {
    /** 窗口宽度 DP。 */
    val widthDp: Float get() = windowWidthDp.sanitizeDimension(412f)
    /** 窗口高度 DP。 */
    val heightDp: Float get() = windowHeightDp.sanitizeDimension(915f)
    /** 横屏。 */
    val isLandscape: Boolean get() = widthDp > heightDp + 1f
    /** 安全的输入法 fraction：非有限值视为 0，并限制在 [0, 1]。 */
    val safeImeFraction: Float get() = if (imeVisible && keyboardAvoidance) (if (imeFraction.isFinite()) imeFraction else 0f).coerceIn(0f, 1f) else 0f
    /** 有效 ime 高度 DP。 */
    val effectiveImeHeightDp: Float get() = sanitizeInset(snapshot.ime.bottom) * safeImeFraction
    /** 有效 fold。 */
    val effectiveFold: FoldableState get() = fold.normalized(widthDp, heightDp)
    /** 导航模式。 */
    val navigationMode: NavigationMode get() = when {
        // The gesture handle is checked first, so a snapshot that has both insets above 0.5 is
        // reported as Gesture. Values at or below 0.5 count as absent.
        snapshot.gestureHandle.bottom > 0.5f -> NavigationMode.Gesture
        // Reached only when there is no gesture handle; if neither inset exceeds 0.5 the mode is
        // Unknown.
        snapshot.navigationBars.bottom > 0.5f -> NavigationMode.ThreeButton
        else -> NavigationMode.Unknown
    }
}
