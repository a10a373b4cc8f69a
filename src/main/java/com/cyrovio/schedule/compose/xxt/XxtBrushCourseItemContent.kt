/*
 * Renders one row of a lazy course list. It reads the XxtCourseBrief at the given index, looks up
 * that course's progress in the shared UI state by course id, and draws XxtBrushCourseRow with a
 * remembered callback that opens the course. The composer bookkeeping compares scope and index
 * with the previous pass and skips the row when shouldExecute declines. Every start or replace
 * group and every trace start is paired with its end.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief
import com.kyant.backdrop.Backdrop

/** items 的内容 lambda — invoke 形参 (LazyItemScope, Int, Composer, Int)=Unit */
internal class XxtBrushCourseItemContent(
    private val items: List<Any?>,
    private val backdrop: Backdrop,
    private val state: XxtBrushListUiState,
    private val onOpenCourse: (XxtCourseBrief) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When changed and 6 is 0, the scope has not been compared yet, so the composer compares
        // it here: 4 if it differs, 2 if not.
        if ((changed and 6) == 0) dirty = changed or if (composer.changed(scope)) 4 else 2
        if ((changed and 48) == 0) dirty = dirty or if (composer.changed(index)) 32 else 16
        // For example, changed = 0 with scope and index both unchanged gives dirty 2 or 16 = 18,
        // and 18 and 147 = 18, not 146, so the first argument is true.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The cast throws if the list holds anything other than an XxtCourseBrief at this
            // index.
            val brief = items[index] as XxtCourseBrief
            composer.startReplaceGroup(278215733)
            sourceInformation(composer, "CN(brief)*244@9448L23,240@9228L270:XxtCourseChaptersScreen.kt#i3t8n8")
            // This is null when the state has no entry for this course id, and it is passed on as
            // is.
            val progress = state.progress[brief.courseId]
            sourceInformationMarkerStart(composer, 1117360151, "CC(remember):XxtCourseChaptersScreen.kt#9igjgp")
            // 仅当回调或 brief 变化时重建点击回调
            val invalid = composer.changed(onOpenCourse) or composer.changedInstance(brief)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered in this slot yet, as on the first
            // pass.
            if (invalid || onClick === Composer.Empty) {
                onClick = { onOpenCourse(brief) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            XxtBrushCourseRow(backdrop, brief, progress, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // On the skipped path, this group's earlier output is kept.
        composer.skipToGroupEnd()
    }
}
