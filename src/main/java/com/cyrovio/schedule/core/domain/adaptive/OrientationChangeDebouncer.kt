/*
 * Turns a stream of window sizes into a stable orientation that changes only after a new raw
 * orientation has held for settleMillis. onSize tracks a pending orientation and the time it first
 * appeared. When a later report with the same orientation comes at least settleMillis apart from
 * that time, and that orientation differs from the stable one, the stable orientation is updated
 * and commits grows. force skips the wait and commits at once.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.abs

class OrientationChangeDebouncer(
    private val settleMillis: Long = 450,
    initialOrientation: WindowOrientation = WindowOrientation.Portrait,
) {
    var stableOrientation: WindowOrientation = initialOrientation
        private set
    private var pendingOrientation = initialOrientation
    private var pendingSince = 0L
    private var pendingWidth = 0f
    private var pendingHeight = 0f
    var commits: Int = 0
        private set

    /** 上报一次窗口尺寸；返回当前方向状态与是否刚刚完成一次 settle 提交。 */
    fun onSize(widthDp: Float, heightDp: Float, nowMillis: Long): OrientationChange {
        val raw = WindowOrientation.fromSize(widthDp, heightDp)
        pendingWidth = widthDp
        pendingHeight = heightDp
        if (raw != pendingOrientation) {
            pendingOrientation = raw
            pendingSince = nowMillis
            // 刚变了，但还没稳定 → 不提交。
            return OrientationChange(
                from = stableOrientation,
                to = raw,
                settled = false,
                widthDp = widthDp,
                heightDp = heightDp,
            )
        }
        // 同一方向：检查是否已稳定超过 settleMillis。
        val settled = abs(nowMillis - pendingSince) >= settleMillis &&
            raw != stableOrientation
        // With settleMillis 450, suppose Portrait is stable and Landscape is first seen at 1000,
        // which returns settled false. A Landscape report at 1300 still does not commit, while one
        // at 1450 does. Later reports at the same orientation never commit again, because raw then
        // equals stable.
        val previous = stableOrientation
        if (settled) {
            stableOrientation = raw
            commits += 1
        }
        return OrientationChange(
            from = previous,
            to = raw,
            settled = settled,
            widthDp = widthDp,
            heightDp = heightDp,
        )
    }

    /** 强制把状态对齐到给定尺寸。 */
    fun force(widthDp: Float, heightDp: Float) {
        val o = WindowOrientation.fromSize(widthDp, heightDp)
        pendingOrientation = o
        stableOrientation = o
        // force counts as a commit even when the orientation does not change.
        pendingSince = 0L
        commits += 1
    }

    val isPending: Boolean get() = pendingOrientation != stableOrientation
}
