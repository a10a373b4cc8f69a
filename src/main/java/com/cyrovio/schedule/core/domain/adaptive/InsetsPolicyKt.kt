/*
 * Helpers built around InsetsPolicy and its plans: touch areas reserved per navigation mode,
 * cutout and keyboard checks, change detection between two plans, and width and centering math for
 * content with a width cap. sanitizeInset is shared with InsetsPolicy so that non-finite or
 * negative values enter every sum as 0.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal fun sanitizeInset(value: Float): Float =
    if (value.isFinite()) value.coerceAtLeast(0f) else 0f

/**
 * Each branch floors the bottom reservation. For example, a 16dp gesture handle reserves 24dp and
 * a 56dp navigation bar reserves 56dp.
 */
fun navigationHitArea(snapshot: InsetSnapshot): NavigationHitArea {
    val mode = InsetsPolicy.navigationMode(snapshot)
    return when (mode) {
        NavigationMode.Gesture -> NavigationHitArea(
            mode = mode,
            bottomReservedDp = max(snapshot.gestureHandle.bottom, 24f),
            sideBackGestureDp = 20f,
            note = "手势条区域不要放可滑动控件；侧滑返回 20dp 内不要放横向滚动。",
        )
        NavigationMode.ThreeButton -> NavigationHitArea(
            mode = mode,
            bottomReservedDp = max(snapshot.navigationBars.bottom, 48f),
            sideBackGestureDp = 0f,
            note = "三键导航：底部整条避让，侧边无需额外留白。",
        )
        // The Unknown case uses fixed values and ignores the snapshot.
        NavigationMode.Unknown -> NavigationHitArea(
            mode = mode,
            bottomReservedDp = 24f,
            sideBackGestureDp = 16f,
            note = "未上报导航方式：按手势导航的保守值处理。",
        )
    }
}

/**
 * With the default 58dp bar and a 24dp status top the result is 82; a negative or non-finite part
 * counts as 0.
 */
fun topBarOccupiedHeight(
    statusTopDp: Float,
    topBarContentHeightDp: Float = 58f,
): Float = sanitizeInset(statusTopDp) + sanitizeInset(topBarContentHeightDp)

fun floatingMovesWithIme(plan: InsetsPlan): Boolean =
    plan.keyboardVisible && plan.floating.bottom > plan.safeDrawing.bottom

/**
 * Each edge has 0.5dp of tolerance, and a cutout that is zero after sanitizing never intersects.
 * For example, content top 20 against cutout top 30 returns true.
 */
fun contentIntersectsCutout(plan: InsetsPlan, snapshot: InsetSnapshot): Boolean {
    val cutout = snapshot.sanitized().displayCutout
    if (cutout.isZero) return false
    return plan.content.left + 0.5f < cutout.left ||
        plan.content.top + 0.5f < cutout.top ||
        plan.content.right + 0.5f < cutout.right ||
        plan.content.bottom + 0.5f < cutout.bottom
}

/**
 * Each flag needs a change above 0.5dp. Sides compare horizontal totals, so moving an equal amount
 * from left to right reads as unchanged.
 */
fun insetsDelta(previous: InsetsPlan, next: InsetsPlan): InsetsDelta = InsetsDelta(
    topChanged = abs(previous.contentTopDp - next.contentTopDp) > 0.5f,
    bottomChanged = abs(previous.content.bottom - next.content.bottom) > 0.5f,
    sidesChanged = abs(previous.content.horizontal - next.content.horizontal) > 0.5f,
    imeChanged = abs(previous.imeHeightDp - next.imeHeightDp) > 0.5f,
)

/**
 * A non-finite or non-positive cap means no cap, so the usable width is returned. For example,
 * usable 800 with cap 600 gives 600.
 */
fun contentWidthWithInsets(
    windowWidthDp: Float,
    plan: InsetsPlan,
    maxContentWidthDp: Float,
): Float {
    val usable = InsetsPolicy.usableWidth(windowWidthDp, plan)
    val max = if (maxContentWidthDp.isFinite() && maxContentWidthDp > 0f) maxContentWidthDp else usable
    return min(usable, max)
}

/**
 * Half the leftover width, e.g. 800 usable and 600 wide gives 100 per side; 0 when there is no cap
 * or the cap is at least the usable width.
 */
fun contentCenteringPadding(
    windowWidthDp: Float,
    plan: InsetsPlan,
    maxContentWidthDp: Float,
): Float {
    val usable = InsetsPolicy.usableWidth(windowWidthDp, plan)
    val width = contentWidthWithInsets(windowWidthDp, plan, maxContentWidthDp)
    return max(0f, (usable - width) * 0.5f)
}

/**
 * Scales by ten, rounds to an integer, then scales back; for example, 12.345 becomes 123.45,
 * rounds to 123 and yields "12.3".
 */
internal fun round1(value: Float): String = ((value * 10).roundToInt() / 10f).toString()

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level round1(Float),
 * since both compile to static methods taking one float.
 */
@JvmName("round1Ext")
internal fun Float.round1(): String = round1(this)
