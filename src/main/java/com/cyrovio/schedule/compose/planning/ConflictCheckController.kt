package com.cyrovio.schedule.compose.planning

import androidx.compose.runtime.MutableState
import com.cyrovio.schedule.core.domain.planning.ConflictReport
import com.cyrovio.schedule.core.domain.planning.PlanSeverity
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.model.Course

/**
 * 冲突检查会话控制器。由 `rememberConflictCheck` 创建，负责持有 pending 状态和导出 check/dismiss 等操作。
 *
 * 使用方在用户提交保存前调用 `check(course, placement)`：
 * - 返回 `true` 表示没有阻塞冲突（只有 INFO 或完全无 issue），可以直接写库。
 * - 返回 `false` 表示有非 INFO 的 issue，弹层已被激活，提交方应等待用户在 sheet 中选择再处理。
 *
 * 用户在 sheet 上的 "仍然保存" 经 [saveAnyway] 回调 onSaveAnyway，由调用方自行二次写库；
 * "挑别的节次" 经 [pickPlacement] 回调 onPlacementPicked；用 [dismiss] 关闭 sheet。
 */
class ConflictCheckController(
    /** 持有当前 pending 的状态。 */
    private val pendingState: MutableState<PendingConflict?>,
    private val checker: (Course, Placement) -> ConflictReport,
    private val onSaveAnyway: (Course, Placement) -> Unit,
    private val onPlacementPicked: (Placement) -> Unit,
) {
    /** 观察：目前有待决弹层的 pending 对象，null 表示无弹层。 */
    val pending: PendingConflict? get() = pendingState.value

    /** 便捷参数：弹层是否可见。 */
    val visible: Boolean get() = pendingState.value != null

    /**
     * 检查拟保存的课程 — 返回 `true` 表示可以继续写库；`false` 表示弹层已激活，调用方应中止本次提交。
     * 仅 INFO 或完全无 issue 时返回 `true`。
     */
    fun check(course: Course, placement: Placement): Boolean {
        val report = checker(course, placement)
        // An empty issue list counts as non-blocking, so check returns true.
        val hasBlocking = report.issues.any { it.severity != PlanSeverity.INFO }
        if (hasBlocking) {
            // A later blocking check replaces any earlier pending conflict rather than queueing
            // it.
            pendingState.value = PendingConflict(course = course, placement = placement, report = report)
            return false
        }
        return true
    }

    /** 关闭 pending 弹层。 */
    fun dismiss() {
        pendingState.value = null
    }

    /** 仍然保存：关闭弹层后再回调 [onSaveAnyway]。 */
    fun saveAnyway() {
        // Without a pending conflict this does nothing, so a repeated tap saves only once.
        val current = pendingState.value ?: return
        // Cleared before the callback, so a check started inside onSaveAnyway can set a new
        // pending that is not then wiped.
        pendingState.value = null
        onSaveAnyway(current.course, current.placement)
    }

    /** 挑别的节次：关闭弹层后回调 [onPlacementPicked]。 */
    fun pickPlacement(placement: Placement) {
        // Unlike saveAnyway, the callback runs even when nothing is pending.
        pendingState.value = null
        onPlacementPicked(placement)
    }
}
