/*
 * Turns a LayoutRequest into a LayoutStrategy with one, two or three panes. resolve first handles
 * picture-in-picture, then lowers a safe pane cap from window height, font scale, fold posture and
 * multi-window width. It picks an automatic count from the content and the canTwo and canThree
 * checks, or takes the user's forced count and steps it down until the window can show it. The
 * chosen count is built into a strategy by singlePane, the two-pane branch (hinge, stacked or
 * twoPaneSizing) or the three-pane branch. Rationale entries and warning strings build up in order
 * along the way and are de-duplicated when the strategy is built.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Resolves adaptive content shapes into a concrete layout strategy.
 *
 * Rules are ordered by safety first, then by user preference, then by display opportunity.
 * A smaller window always wins over a larger requested pane count.
 */
object LayoutStrategyResolver {

    const val ThreePaneMinWidthDp = 840f
    /**
     * Height floor used by canTwo; content whose minHeightForTwoDp is larger raises it.
     */
    const val TwoPaneMinHeightDp = 320f
    /**
     * A multi-window session narrower than this is capped at two panes.
     */
    const val MultiWindowTwoPaneMaxWidthDp = 900f
    const val OnePaneMinHeightDp = 240f
    /**
     * Also the smallest hinge side that still keeps two side-by-side panes, so halves of 200 and
     * 380 give a minimum of 200 < 220 and fall back to one pane.
     */
    const val StackedTopMinHeightDp = 220f
    const val StackedBottomMinHeightDp = 160f

    fun resolve(request: LayoutRequest): LayoutStrategy {
        val info = request.window
        // Entries are appended in the order the checks run, so later code can rely on lastOrNull
        // and firstOrNull to pick a reason.
        val rationale = mutableListOf<LayoutRationale>()
        val warnings = mutableListOf<String>()

        // Picture-in-picture returns before any other check, with navigation hidden.
        if (request.isPip) {
            rationale += LayoutRationale.PipMode
            return singlePane(
                request = request,
                rationale = LayoutRationale.PipMode,
                rationales = rationale,
                warnings = warnings,
                navigation = NavigationChrome.Hidden,
            )
        }

        // A tabletop posture counts only when the window is at least 381dp tall; it caps the
        // layout at two panes and makes it a stacked split.
        val horizontalLocked = info.fold.isTabletop && info.heightDp >= 381f
        // Non-null only when the fold separates the window into side-by-side halves.
        val verticalSplit = if (info.fold.isSeparating) info.verticalSplit() else null
        // Starts at 3, and every check below only lowers it, either to 1 or with min(…, 2).
        var maxSafeCount = 3

        // Height bands: below 241 gives one pane with a warning, and 241 up to just under 480
        // gives at most two. A 300dp-tall window is capped at 2.
        if (info.heightDp < 241f) {
            maxSafeCount = 1
            rationale += LayoutRationale.HeightLimit
            warnings += "窗口高度仅 ${info.heightDp.roundToInt()}dp，已退为单栏"
        } else if (info.heightDp < 480f) {
            maxSafeCount = min(maxSafeCount, 2)
            rationale += LayoutRationale.HeightLimit
        }

        // A font scale of 1.8 or more forces one pane, while 1.3 < scale < 1.8 caps it at two.
        // canTwo still accepts exactly 1.8, but this cap wins.
        if (info.fontScale >= 1.8f) {
            maxSafeCount = 1
            rationale += LayoutRationale.FontScaleLimit
            warnings += "字体缩放 ${info.fontScale}×，双栏正文不足，已退为单栏"
        } else if (info.fontScale > 1.3f) {
            maxSafeCount = min(maxSafeCount, 2)
            rationale += LayoutRationale.FontScaleLimit
        }

        if (horizontalLocked) {
            maxSafeCount = min(maxSafeCount, 2)
        }

        if (request.isMultiWindow && info.widthDp < MultiWindowTwoPaneMaxWidthDp) {
            maxSafeCount = min(maxSafeCount, 2)
            rationale += LayoutRationale.MultiWindowCap
        }

        // A folded window drops to one pane without adding a rationale; canTwo also rejects it.
        if (info.fold.isFolded) {
            maxSafeCount = 1
        }

        if (verticalSplit != null) {
            maxSafeCount = min(maxSafeCount, 2)
            rationale += LayoutRationale.FoldSideBySide
        }

        // Choose initial auto-count based on content opportunity.
        val autoCount = when {
            // Posture alone picks two panes here without checking canTwo; maxSafeCount and the
            // hinge-width check below can still lower it.
            horizontalLocked || verticalSplit != null -> 2
            // A supporting-pane request for content without an inspector is dropped with a
            // warning, and the count becomes 2 or 1 by canTwo.
            !request.content.supportsInspector && request.wantsSupportingPane -> {
                warnings += "「${request.content.label}」不需要辅助栏，忽略第三栏请求"
                if (canTwo(request)) 2 else 1
            }
            request.wantsSupportingPane && canThree(request) -> 3
            canTwo(request) -> 2
            else -> 1
        }

        var resolvedCount = autoCount
        val forced = request.preference.forcedCount
        // Only a forced count goes through the clamps below. The auto count was chosen above from
        // the posture flags, canTwo and canThree, and is only capped to maxSafeCount here.
        if (forced != null) {
            resolvedCount = forced
        } else {
            resolvedCount = min(resolvedCount, maxSafeCount)
        }

        // A forced count falls back to what the window can actually show.
        if (forced != null) {
            rationale += LayoutRationale.UserForced
            // The clamps run in order: first the safe cap, then the three-pane and two-pane
            // capability checks. A forced 3 with canThree false goes straight to 2 or 1.
            if (resolvedCount > maxSafeCount) {
                resolvedCount = maxSafeCount
                rationale += LayoutRationale.PreferenceFallback
                warnings += "强制 $forced 栏超出当前窗口能力，已回退为 ${maxSafeCount} 栏"
            }
            if (resolvedCount == 3 && !canThree(request)) {
                resolvedCount = if (canTwo(request)) 2 else 1
                rationale += LayoutRationale.PreferenceFallback
                // The 560dp in this text matches the fixed height check in canThree.
                warnings += "三栏需要至少 ${threePaneMinWidth(request).roundToInt()}dp 宽 / 560dp 高，已回退为 ${resolvedCount} 栏"
            }
            if (resolvedCount == 2 && !canTwo(request)) {
                resolvedCount = 1
                rationale += LayoutRationale.PreferenceFallback
                warnings += "双栏需要至少 ${twoPaneMinWidth(request).roundToInt()}dp 宽，已回退为单栏"
            }
        }

        // Keeps forced values outside the range usable; a forced 0 passes every check above and
        // becomes 1 here.
        resolvedCount = resolvedCount.coerceIn(1, 3)

        // Applies to automatic and forced counts alike: the narrower hinge side is compared with
        // StackedTopMinHeightDp.
        if (verticalSplit != null && resolvedCount == 2) {
            val minPane = min(verticalSplit.firstDp, verticalSplit.secondDp)
            if (minPane < StackedTopMinHeightDp) {
                resolvedCount = 1
                rationale += LayoutRationale.InsufficientPaneWidth
                warnings += "铰链两侧仅 ${minPane.roundToInt()}dp，双栏会压扁正文，已退为单栏"
            }
        }

        if (resolvedCount == 1) {
            // Precedence: a non-Auto forced preference first, then the font or height limits when
            // they set the cap to 1, then the first fallback-flagged reason for non-compact
            // widths, otherwise WidthCompact.
            val reason = when {
                rationale.contains(LayoutRationale.UserForced) && request.preference != PanePreference.Auto -> LayoutRationale.UserForced
                maxSafeCount == 1 && rationale.contains(LayoutRationale.FontScaleLimit) -> LayoutRationale.FontScaleLimit
                maxSafeCount == 1 && rationale.contains(LayoutRationale.HeightLimit) -> LayoutRationale.HeightLimit
                info.widthClass != WindowWidthClass.Compact -> rationale.firstOrNull { it.isFallback } ?: LayoutRationale.WidthCompact
                else -> LayoutRationale.WidthCompact
            }
            return singlePane(request, reason, rationale, warnings, navigationFor(request, PaneCount.One))
        }

        if (resolvedCount == 2) {
            val preferStacked = horizontalLocked
            if (preferStacked) rationale += LayoutRationale.FoldTopBottom
            // Stacked wins over the hinge; otherwise only Gallery content gets an equal split, and
            // everything else is list-detail.
            val mode = when {
                preferStacked -> LayoutMode.StackedSplit
                verticalSplit != null -> LayoutMode.ListDetail
                request.content == ContentShape.Schedule -> LayoutMode.ListDetail
                request.content == ContentShape.Gallery -> LayoutMode.EqualSplit
                else -> LayoutMode.ListDetail
            }

            val roles = if (preferStacked) listOf(PaneRole.Detail, PaneRole.Supporting) else listOf(PaneRole.List, PaneRole.Detail)
            val sizing = when {
                // No gap is used because the hinge separates the panes. The first pane loses the
                // reserved width (non-finite or negative counts as 0) but stays at least 1dp:
                // firstDp 400 with 72 reserved gives 328.
                verticalSplit != null -> {
                    val reserved = if (request.reservedWidthDp.isFinite()) request.reservedWidthDp.coerceAtLeast(0f) else 0f
                    val first = (verticalSplit.firstDp - reserved).coerceAtLeast(1f)
                    PaneSizing(
                        availableWidthDp = request.usableWidthDp,
                        gapDp = 0f,
                        widths = listOf(first, verticalSplit.secondDp),
                    )
                }
                // Sizes along the height: 800dp tall with ratio 0.58 gives 464dp above and 336dp
                // below.
                preferStacked -> {
                    val usable = info.heightDp.coerceAtLeast(1f)
                    val ratio = stackedRatio(info)
                    PaneSizing(
                        availableWidthDp = usable,
                        gapDp = 0f,
                        widths = listOf(usable * ratio, usable * (1f - ratio)),
                        basis = PaneBasis.Height,
                    )
                }
                else -> twoPaneSizing(request)
            }
            // This is appended last, so it becomes the strategy's rationale below.
            if (info.widthClass == WindowWidthClass.Compact) {
                rationale += LayoutRationale.FoldSideBySide
            } else {
                rationale += LayoutRationale.WidthMedium
            }

            return LayoutStrategy(
                window = info,
                paneCount = PaneCount.Two,
                mode = mode,
                arrangement = if (preferStacked) PaneArrangement.Stacked else PaneArrangement.SideBySide,
                roles = roles,
                sizing = sizing,
                navigation = navigationFor(request, PaneCount.Two),
                gapDp = if (!preferStacked && verticalSplit == null) sanitizeGap(request.gapDp) else 0f,
                hingeGapDp = verticalSplit?.hingeDp ?: 0f,
                avoidHinge = verticalSplit != null,
                maxContentWidthDp = info.contentMaxWidthDp,
                rationale = rationale.lastOrNull() ?: LayoutRationale.WidthMedium,
                reasons = rationale.distinct(),
                warnings = warnings.distinct(),
                stackedRatio = stackedRatio(info),
                supportsDragHandle = !preferStacked && verticalSplit == null,
                centersContent = false,
            )
        }

        // Three panes
        rationale += LayoutRationale.InspectorAvailable
        // Every width class appends WidthExpanded.
        rationale += when (info.widthClass) {
            WindowWidthClass.ExtraExpanded -> LayoutRationale.WidthExpanded
            WindowWidthClass.Expanded -> LayoutRationale.WidthExpanded
            else -> LayoutRationale.WidthExpanded
        }
        return LayoutStrategy(
            window = info,
            paneCount = PaneCount.Three,
            mode = LayoutMode.ThreePane,
            arrangement = PaneArrangement.SideBySide,
            roles = listOf(PaneRole.List, PaneRole.Detail, PaneRole.Supporting),
            sizing = threePaneSizing(request),
            navigation = navigationFor(request, PaneCount.Three),
            gapDp = sanitizeGap(request.gapDp),
            hingeGapDp = 0f,
            avoidHinge = false,
            maxContentWidthDp = info.contentMaxWidthDp,
            rationale = LayoutRationale.WidthExpanded,
            reasons = rationale.distinct(),
            warnings = warnings.distinct(),
            stackedRatio = 0.58f,
            supportsDragHandle = true,
            centersContent = false,
        )
    }

    /** Effective minimum width needed for two panes including gap. */
    fun twoPaneMinWidth(request: LayoutRequest): Float {
        // The larger of the content's own floor and the summed pane minimums. List 300 + detail
        // 360 + gap 12 = 672 beats a content floor of 600.
        val gap = sanitizeGap(request.gapDp)
        val base = request.minListWidthDp + request.minDetailWidthDp + gap
        return max(request.content.twoPaneMinWidthDp, base)
    }

    /** Effective minimum width needed for three panes including gaps. */
    fun threePaneMinWidth(request: LayoutRequest): Float {
        val gap = sanitizeGap(request.gapDp)
        // Same as the two-pane rule, but with three minimums and two gaps.
        val base = request.minListWidthDp + request.minDetailWidthDp + request.minSupportingWidthDp + 2f * gap
        return max(request.content.effectiveThreePaneMinWidthDp, base)
    }

    fun canTwo(request: LayoutRequest): Boolean {
        val info = request.window
        // The 0.5dp tolerance lets sizes that round up pass, so a width of 671.6 meets a 672
        // minimum.
        return info.widthDp + 0.5f >= twoPaneMinWidth(request) &&
            info.heightDp + 0.5f >= max(TwoPaneMinHeightDp, request.content.minHeightForTwoDp) &&
            info.fontScale <= 1.8f &&
            request.fitsPaneWidths(2) &&
            !info.fold.isFolded
    }

    fun canThree(request: LayoutRequest): Boolean {
        val info = request.window
        // Early exits in order: window support, inspector content, no tabletop or separating fold,
        // width, then a fixed 560dp height.
        if (!info.supportsThreePane) return false
        if (!request.content.supportsInspector) return false
        if (info.fold.isTabletop) return false
        if (info.fold.isSeparating) return false
        if (info.widthDp + 0.5f < threePaneMinWidth(request)) return false
        if (info.heightDp + 0.5f < 560f) return false
        return request.fitsPaneWidths(3)
    }

    /** Returns predicted recommendation without mutating state. */
    fun recommendPaneCount(request: LayoutRequest): Int = resolve(request).paneCount.count

    /** Navigation chrome follows PiP state, available width and whether the layout has 3 panes. */
    fun navigationFor(request: LayoutRequest, paneCount: PaneCount): NavigationChrome {
        if (request.isPip) return NavigationChrome.Hidden
        val w = request.window.widthDp
        // The three-pane branch returns the same as the plain width check, so only width decides:
        // 1200dp or more gives the extended rail, 600–1199 the rail, and narrower windows the
        // bottom bar.
        return when {
            paneCount == PaneCount.Three && w >= 1200f -> NavigationChrome.ExtendedNavigationRail
            w >= 1200f -> NavigationChrome.ExtendedNavigationRail
            w >= 600f -> NavigationChrome.NavigationRail
            else -> NavigationChrome.BottomBar
        }
    }

    fun stackedRatio(window: WindowSizeClass2): Float {
        val split = window.horizontalSplit()
        // The ratio is the height above the hinge plus half the hinge, clamped to 0.35–0.7. With
        // first 380, hinge 20 and total 800: 390 / 800 = 0.4875.
        if (split != null && split.totalDp > 0f) {
            // Put board/detail above hinge, tools below.
            val above = split.firstDp + split.hingeDp * 0.5f
            return (above / split.totalDp).coerceIn(0.35f, 0.7f)
        }
        return 0.58f
    }

    private fun singlePane(
        request: LayoutRequest,
        rationale: LayoutRationale,
        rationales: List<LayoutRationale>,
        warnings: List<String>,
        navigation: NavigationChrome,
    ): LayoutStrategy {
        // Flooring at 1dp keeps the sizing inputs positive. Content is centered only when its max
        // width is more than 1dp under this width.
        val w = max(1f, request.usableWidthDp)
        return LayoutStrategy(
            window = request.window,
            paneCount = PaneCount.One,
            mode = LayoutMode.SinglePane,
            arrangement = PaneArrangement.SideBySide,
            roles = listOf(PaneRole.Detail),
            sizing = PaneSizing.solve(w, listOf(w), listOf(1f), gapDp = 0f),
            navigation = navigation,
            gapDp = 0f,
            hingeGapDp = 0f,
            avoidHinge = false,
            maxContentWidthDp = min(w, request.window.contentMaxWidthDp),
            rationale = rationale,
            reasons = rationales.distinct(),
            warnings = warnings.distinct(),
            stackedRatio = 1f,
            supportsDragHandle = false,
            centersContent = request.window.contentMaxWidthDp < w - 1f,
        )
    }

    /**
     * The list target is total × preferred ratio, clamped between listMin and the room left after
     * detailMin and the gap. The max(listMin, …) stops the range from inverting. With total 1000,
     * gap 12, listMin 300 and detailMin 400, the list falls in [300, 588] and detail gets max(400,
     * 988 − list).
     */
    private fun twoPaneSizing(request: LayoutRequest): PaneSizing {
        val total = request.usableWidthDp
        val gap = sanitizeGap(request.gapDp)
        val listMin = sanitizeDimension(request.minListWidthDp, PaneRole.List.defaultMinWidthDp)
        val detailMin = sanitizeDimension(request.minDetailWidthDp, PaneRole.Detail.defaultMinWidthDp)

        // The list keeps its preferred share within its minimum and the room left for detail; it is capped at 62%.
        val listTarget = (total * PaneRole.List.preferredWidthRatio).coerceIn(listMin, max(listMin, total - detailMin - gap))
        val detailTarget = max(detailMin, total - listTarget - gap)

        return PaneSizing.solve(
            availableWidthDp = total,
            preferredWidths = listOf(listTarget, detailTarget),
            minWidths = listOf(listMin, detailMin),
            maxWidths = listOf(total * 0.62f, total),
            gapDp = gap,
        )
    }

    /**
     * Supporting and list each take their preferred share or their minimum, and detail takes what
     * remains but at least detailMin. These preferred widths can add up to more than total; they
     * go to PaneSizing.solve with caps of 42% for the list and 34% for supporting.
     */
    private fun threePaneSizing(request: LayoutRequest): PaneSizing {
        val total = request.usableWidthDp
        val gap = sanitizeGap(request.gapDp)
        val listMin = sanitizeDimension(request.minListWidthDp, PaneRole.List.defaultMinWidthDp)
        val detailMin = sanitizeDimension(request.minDetailWidthDp, PaneRole.Detail.defaultMinWidthDp)
        val supportMin = sanitizeDimension(request.minSupportingWidthDp, PaneRole.Supporting.defaultMinWidthDp)

        val supporting = max(supportMin, total * PaneRole.Supporting.preferredWidthRatio)
        val list = max(listMin, total * PaneRole.List.preferredWidthRatio)
        val detail = max(detailMin, total - supporting - list - 2f * gap)

        return PaneSizing.solve(
            availableWidthDp = total,
            preferredWidths = listOf(list, detail, supporting),
            minWidths = listOf(listMin, detailMin, supportMin),
            maxWidths = listOf(total * 0.42f, total, total * 0.34f),
            gapDp = gap,
        )
    }

    /**
     * A non-finite gap becomes 12, and any other gap is clamped to 0–48, so −4 gives 0 and 60
     * gives 48.
     */
    private fun sanitizeGap(value: Float): Float =
        if (value.isFinite()) value.coerceIn(0f, 48f) else 12f
}
