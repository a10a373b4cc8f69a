/*
 * Turns one InsetsRequest into an InsetsPlan that gives each surface its own padding in dp: top
 * bar, content, bottom bar, floating panel, sheet, dialog and hinge. resolve first sanitizes the
 * snapshot. It then derives safe-drawing and cutout-side insets through the two private helpers
 * and builds every surface from those shared values, the drawn-bar flags and imeOwner. The
 * keyboard height reaches a surface only through imeDp, which is 0 when no surface owns it. A
 * single warnings list is passed into computeSafeDrawing, appended to along the way and
 * deduplicated on return. The remaining functions either read one field of a fresh plan or clamp
 * and interpolate keyboard animation values.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max

/**
 * 汇总各类 insets（含遮挡），并保证各 Surface 互斥 / 不重复计入 IME。
 *
 * 规范：各 header/footer 各自消费（drawn 即置 0）；
 * IME 高度只计入 imeOwner 指定的 Surface。
 */
object InsetsPolicy {

    /**
     * Fallback gap used only when the request's floatingSpacingDp is NaN or infinite; a finite
     * negative gap is clamped to 0 instead.
     */
    const val DefaultFloatingSpacingDp: Float = 16f
    /**
     * Added to both cutout sides and used as the minimum top and bottom of the dialog insets.
     */
    const val DialogMinMarginDp: Float = 20f
    const val MinCutoutSideDp: Float = 0f
    /**
     * In Gesture mode computeSafeDrawing treats a smaller handle as this tall, so a reported 8dp
     * handle counts as 12dp.
     */
    const val MinGestureBottomDp: Float = 12f
    /**
     * Added to the left, right and bottom of the sheet insets.
     */
    const val SheetSpacingDp: Float = 16f

    fun resolve(request: InsetsRequest): InsetsPlan {
        val snapshot = request.snapshot.sanitized()
        val warnings = mutableListOf<String>()
        val safeDrawing = computeSafeDrawing(request, snapshot, warnings)
        val cutoutInsets = computeCutoutSides(request, snapshot)
        // imeDp feeds the content, floating and sheet insets and the plan's imeHeightDp, so an
        // owner of None removes the keyboard from all of them.
        val imeDp = if (request.imeOwner == ImeOwner.None) 0f else request.effectiveImeHeightDp
        // Only a BottomBar or Sheet owner lifts the bottom bar by the keyboard; with a Content
        // owner the bar stays on the system bar.
        val imeBottomInset = when (request.imeOwner) {
            ImeOwner.BottomBar, ImeOwner.Sheet -> imeDp
            else -> 0f
        }

        // Raw maximum with no gesture floor or waterfall. For example, nav 0, handle 8 and cutout
        // 0 give 8 here, while safeDrawing.bottom gives 12 in Gesture mode.
        val bottomInset = maxOf(snapshot.navigationBars.bottom, snapshot.gestureHandle.bottom, snapshot.displayCutout.bottom)
        val statusTopInset = maxOf(snapshot.statusBars.top, snapshot.displayCutout.top)

        val bottomContentInset = maxOf(bottomInset, request.effectiveImeHeightDp)
        // Warns for a handle between 0.01 and 11.99dp with no navigation bar; the floor itself is
        // applied only in computeSafeDrawing and only in Gesture mode.
        if (snapshot.gestureHandle.bottom in 0.01f..11.99f && snapshot.navigationBars.bottom <= 0.01f) {
            warnings.add("手势条仅上报 ${snapshot.gestureHandle.bottom}dp，已按 ${MinGestureBottomDp}dp 兜底")
        }
        if (request.imeVisible && request.bottomBarDrawn && request.imeOwner == ImeOwner.Content) {
            warnings.add("键盘与底部栏同时存在：内容已避让键盘，底部栏保持贴底（请确认不重复计高）")
        }

        // ---- 1. 各自消费规则 ----
        val statusBars = EdgeInsets(left = cutoutInsets.left, top = statusTopInset, right = cutoutInsets.right, bottom = 0f)

        // A drawn top bar consumes the top inset itself, so content gets 0 there to avoid counting
        // the status bar twice.
        val contentTopDp = if (request.topBarDrawn) 0f else safeDrawing.top

        // 内容区：底部避让原则——
        //   • keyboardAvoidance=false → 有 BottomBar 时为 0，否则留安全区底部。
        //   • 内容接管键盘（imeOwner=Content）且键盘可见 → 顶到键盘。
        //   • 键盘由 BottomBar / Sheet 接管，或已绘制 BottomBar → 0，避免重复计高。
        //   • 否则补安全区底部。
        val contentBottomPad = when {
            !request.keyboardAvoidance -> if (request.bottomBarDrawn) 0f else safeDrawing.bottom
            request.imeOwner == ImeOwner.Content && request.imeVisible -> imeDp
            // Case order matters: a BottomBar owner without a drawn bar, or a Content owner with
            // the keyboard hidden, falls through to the later checks.
            request.imeOwner == ImeOwner.BottomBar && request.bottomBarDrawn -> 0f
            request.imeOwner == ImeOwner.Sheet -> 0f
            request.bottomBarDrawn -> 0f
            else -> safeDrawing.bottom
        }
        // A drawn rail takes the left side, which consumedSideDp then reports as rail width plus
        // left cutout; the right side always keeps the cutout.
        val contentInsets = EdgeInsets(
            left = if (request.railDrawn) 0f else cutoutInsets.left,
            top = contentTopDp,
            right = cutoutInsets.right,
            bottom = max(0f, contentBottomPad),
        )

        // 铰链尺寸：竖向铰链取宽，横向铰链取高；未测得铰链时为 0
        val hingeSizeDp = if (request.effectiveFold.hasMeasuredHinge) {
            if (request.effectiveFold.hingeOrientation == HingeOrientation.Vertical) {
                request.effectiveFold.hinge?.widthDp ?: 0f
            } else {
                request.effectiveFold.hinge?.heightDp ?: 0f
            }
        } else {
            0f
        }
        val separatingVisually = request.effectiveFold.isSeparating
        var contentFinal = contentInsets
        // Content is pushed by half the hinge, left for a vertical hinge and top otherwise, but
        // never below its current inset. For example, a 24dp vertical hinge over left 0 gives left
        // 12.
        if (separatingVisually && !request.layoutOwnsHinge) {
            if (request.effectiveFold.hingeOrientation == HingeOrientation.Vertical) {
                contentFinal = contentFinal.copy(left = maxOf(contentFinal.left, hingeSizeDp * 0.5f))
                warnings.add("布局未接管铰链，内容按半铰链宽避让")
            } else {
                contentFinal = contentFinal.copy(top = maxOf(contentFinal.top, hingeSizeDp * 0.5f))
            }
        }

        // 底部栏：紧贴屏幕底（含 IME/手势条），不抬高也不额外留手势条白边。
        val bottomBarInsets = EdgeInsets(
            left = cutoutInsets.left,
            top = 0f,
            right = cutoutInsets.right,
            bottom = maxOf(bottomInset, imeBottomInset),
        )

        // 浮动面板：视窗底往上的总让出量
        //   = floatingClearance + 底部栏高度 + 安全区底部 + 间距
        val f = request.floatingSpacingDp
        val floatingSpacing = if (f.isFinite()) f.coerceAtLeast(0f) else DefaultFloatingSpacingDp
        // A non-finite clearance becomes 0, and a negative one is clamped to 0.
        val floatingClearance = if (request.floatingClearanceDp.isFinite())
            request.floatingClearanceDp.coerceAtLeast(0f) else 0f
        // The bar height counts only when the bar is drawn; a negative or non-finite height
        // becomes 0.
        val bottomBlock = if (request.bottomBarDrawn) sanitizeInset(request.bottomBarHeightDp) else 0f
        val floatingBottom =
            if (request.imeVisible && request.imeOwner == ImeOwner.Content) {
                // 内容接管键盘：取 max，保证面板至少高出键盘顶 floatingSpacing，不被键盘盖住。
                val bottomBarSafe = bottomBlock + safeDrawing.bottom
                // For example, with bar 80, safe bottom 24, spacing 16, clearance 0 and keyboard
                // 300, the result is max(120, 316) = 316.
                max(
                    bottomBarSafe + floatingSpacing + floatingClearance,
                    imeDp + floatingSpacing,
                )
            } else {
                // 普通路径：block + 安全区底部 + 间距
                floatingClearance + bottomBlock + (safeDrawing.bottom + floatingSpacing)
            }
        // The spacing is split evenly, with half added to each cutout side.
        val floatingInsets = EdgeInsets(
            left = cutoutInsets.left + floatingSpacing / 2f,
            top = 0f,
            right = cutoutInsets.right + floatingSpacing / 2f,
            bottom = floatingBottom,
        )

        // The top is 35% of the status or cutout top, e.g. 40 gives 14. The bottom sits 16dp above
        // the higher of imeDp and the safe bottom, whichever surface owns the keyboard.
        val sheetInsets = EdgeInsets(
            left = cutoutInsets.left + SheetSpacingDp,
            top = statusTopInset * 0.35f,
            right = cutoutInsets.right + SheetSpacingDp,
            bottom = maxOf(imeDp, safeDrawing.bottom) + SheetSpacingDp,
        )

        val dialogMargin = DialogMinMarginDp
        // For example, a status top of 24 and a safe bottom of 12 give top 24 and bottom 20.
        val dialogInsets = EdgeInsets(
            left = cutoutInsets.left + dialogMargin,
            top = maxOf(statusTopInset, dialogMargin),
            right = cutoutInsets.right + dialogMargin,
            bottom = maxOf(safeDrawing.bottom, dialogMargin),
        )

        // At most one axis carries the full hinge size, chosen by orientation; right and bottom
        // are always 0.
        val hingeInsets = EdgeInsets(
            left = if (request.effectiveFold.hingeOrientation == HingeOrientation.Vertical) hingeSizeDp else 0f,
            top = if (request.effectiveFold.hingeOrientation == HingeOrientation.Horizontal) hingeSizeDp else 0f,
            right = 0f,
            bottom = 0f,
        )

        if (request.edgeToEdge && request.topBarDrawn && contentTopDp > 0f) {
            warnings.add("顶栏已绘制但内容顶部仍非 0，可能重复消费状态栏")
        }
        if (!request.edgeToEdge) {
            warnings.add("非 edge-to-edge：系统已为窗口留白，宿主不要再加系统栏 padding")
        }

        // The host always gets zero padding. consumedTopDp adds the top bar height to
        // statusTopInset only when that bar is drawn. consumedBottomDp is 0 without a drawn bottom
        // bar. keyboardVisible also needs more than half a dp of imeDp.
        return InsetsPlan(
            host = EdgeInsets.Zero,
            topBar = statusBars.sanitized(),
            content = contentFinal.sanitized(),
            bottomBar = bottomBarInsets.sanitized(),
            floating = floatingInsets.sanitized(),
            sheet = sheetInsets.sanitized(),
            dialog = dialogInsets.sanitized(),
            hinge = hingeInsets.sanitized(),
            consumedTopDp = if (request.topBarDrawn) sanitizeInset(request.topBarHeightDp) + statusTopInset else statusTopInset,
            consumedSideDp = if (request.railDrawn) sanitizeInset(request.railWidthDp) + cutoutInsets.left else cutoutInsets.left,
            consumedBottomDp = if (request.bottomBarDrawn) maxOf(bottomInset, imeBottomInset) + sanitizeInset(request.bottomBarHeightDp) else 0f,
            imeHeightDp = imeDp,
            imeProgress = request.safeImeFraction,
            keyboardVisible = request.imeVisible && imeDp > 0.5f,
            safeDrawing = safeDrawing,
            hingeGapDp = hingeSizeDp,
            navigationMode = request.navigationMode,
            warnings = warnings.distinct(),
        )
    }

    /**
     * Each call runs a full resolve, so a caller that needs several values should call resolve
     * once and read the plan.
     */
    fun contentInsets(request: InsetsRequest): EdgeInsets = resolve(request).content
    fun bottomFloatingPadding(request: InsetsRequest): Float = resolve(request).floating.bottom

    private fun computeSafeDrawing(
        request: InsetsRequest,
        snapshot: InsetSnapshot,
        warnings: MutableList<String>,
    ): EdgeInsets {
        val statusTop = maxOf(snapshot.statusBars.top, snapshot.displayCutout.top)
        val bottomSystem = maxOf(snapshot.navigationBars.bottom, snapshot.gestureHandle.bottom, snapshot.displayCutout.bottom)
        // 手势导航时手势条至少按 MinGestureBottomDp 计
        val gestureBottom = if (request.navigationMode == NavigationMode.Gesture)
            // The floor applies only in Gesture mode; otherwise the handle height is taken as
            // reported.
            maxOf(snapshot.gestureHandle.bottom, MinGestureBottomDp) else snapshot.gestureHandle.bottom
        val cutoutSides = computeCutoutSides(request, snapshot)
        // Waterfall edges are dropped only in CutoutMode.Never; each safe edge is the larger of
        // its system value and the waterfall edge.
        val waterfall = if (request.cutoutMode == CutoutMode.Never) EdgeInsets.Zero else snapshot.waterfall
        val safe = EdgeInsets(
            left = maxOf(cutoutSides.left, waterfall.left),
            top = maxOf(statusTop, waterfall.top),
            right = maxOf(cutoutSides.right, waterfall.right),
            bottom = maxOf(bottomSystem, gestureBottom, waterfall.bottom),
        )
        // This only adds a warning; the returned insets never use snapshot.ime.
        if (snapshot.ime.bottom > snapshot.statusBars.top + 1f && !request.imeVisible) {
            warnings.add("键盘 inset 非 0 但 imeVisible=false，按收起处理")
        }
        return safe
    }

    /**
     * Returns zero when the mode does not avoid the cutout. ShortEdges avoids the top in portrait
     * and the sides plus bottom in landscape, while Always and Default avoid all four. Left and
     * right are clamped to non-negative; top and bottom pass through.
     */
    private fun computeCutoutSides(request: InsetsRequest, snapshot: InsetSnapshot): EdgeInsets {
        val cutout = snapshot.displayCutout
        if (!request.cutoutMode.avoidsCutout) return EdgeInsets.Zero
        val avoidTop = request.cutoutMode == CutoutMode.Always ||
            request.cutoutMode == CutoutMode.ShortEdges && !request.isLandscape ||
            request.cutoutMode == CutoutMode.Default
        val avoidSides = request.cutoutMode == CutoutMode.Always ||
            request.cutoutMode == CutoutMode.Default ||
            request.cutoutMode == CutoutMode.ShortEdges && request.isLandscape
        return EdgeInsets(
            left = if (avoidSides) cutout.left.coerceAtLeast(0f) else 0f,
            top = if (avoidTop) cutout.top else 0f,
            right = if (avoidSides) cutout.right.coerceAtLeast(0f) else 0f,
            bottom = if (avoidSides) cutout.bottom else 0f,
        )
    }

    /**
     * Window width minus the content's horizontal insets, never negative; 412 is handed to
     * sanitizeDimension together with the raw width.
     */
    fun usableWidth(windowWidthDp: Float, plan: InsetsPlan): Float =
        max(0f, sanitizeDimension(windowWidthDp, 412f) - plan.content.horizontal)

    /**
     * Same as usableWidth but vertical, with 915 handed to sanitizeDimension.
     */
    fun usableHeight(windowHeightDp: Float, plan: InsetsPlan): Float =
        max(0f, sanitizeDimension(windowHeightDp, 915f) - plan.content.vertical)

    /**
     * The gesture handle is checked first, so a snapshot reporting both above 0.5dp yields
     * Gesture.
     */
    fun navigationMode(snapshot: InsetSnapshot): NavigationMode {
        return when {
            snapshot.gestureHandle.bottom > 0.5f -> NavigationMode.Gesture
            snapshot.navigationBars.bottom > 0.5f -> NavigationMode.ThreeButton
            else -> NavigationMode.Unknown
        }
    }

    /** 按 [fraction]（钳制到 0..1，非有限值按 0）缩放完整键盘高度。 */
    fun animatedImeHeight(fullHeightDp: Float, fraction: Float): Float {
        // A negative or non-finite height becomes 0 first; for example, 300dp at fraction 0.5
        // gives 150.
        val h = sanitizeInset(fullHeightDp)
        val f = if (fraction.isFinite()) fraction.coerceIn(0f, 1f) else 0f
        return h * f
    }

    /** 在起止 fraction 之间按 [progress] 线性插值；各值钳制到 0..1，非有限值按 0。 */
    fun imeFractionAt(start: Float, end: Float, progress: Float): Float {
        // For example, start 0, end 1 and progress 0.25 give 0.25; a NaN progress gives the start
        // value.
        val tt = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
        val a = if (start.isFinite()) start.coerceIn(0f, 1f) else 0f
        val b = if (end.isFinite()) end.coerceIn(0f, 1f) else 0f
        return a + (b - a) * tt
    }
}
