/*
 * Draws one entry of an indexed lazy course list: the item at the index is cast to XxtCourseStat
 * and shown as an XxtCourseCard. Two callbacks are held in the composer's remembered slots. One
 * opens stat.course, and the other forwards a course to onOpenChapters. Each is rebuilt only when
 * its own inputs change. The two remember blocks run in a fixed order, each bracketed by marker
 * start and end calls.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.cyrovio.schedule.core.data.xxt.XxtCourseItem

/** itemsIndexed 的 content lambda 类 */
internal class XxtCourseListItemContent(
    private val items: List<Any?>,
    private val onOpenCourse: (XxtCourseItem) -> Unit,
    private val onOpenChapters: (XxtCourseItem) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    @OptIn(InternalComposeApi::class)
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma")
        var changed0 = changed
        if ((changed and 6) == 0) {
            changed0 = changed or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            changed0 = changed0 or if (composer.changed(index)) 32 else 16
        }
        // For example, changed = 0 with scope and index both changed gives 4 or 32 = 36, and 36
        // and 147 = 0, not 146, so the first argument is true.
        if (composer.shouldExecute((changed0 and 147) != 146, changed0 and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711, changed0, -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // The cast throws if the item at this index is not an XxtCourseStat.
            val stat = items[index] as XxtCourseStat
            composer.startReplaceGroup(791934352)
            sourceInformation(
                composer, "CN(stat)*219@9640L29,220@9724L22,217@9530L251:XxtCourseListScreen.kt#i3t8n8"
            )
            sourceInformationMarkerStart(composer, 1826664885, "CC(remember):XxtCourseListScreen.kt#9igjgp")
            // The callback is rebuilt when onOpenCourse changes or stat is a different instance;
            // because the lambda captures stat, keeping the old one would open the previous
            // course.
            val courseInvalid = composer.changed(onOpenCourse) or composer.changedInstance(stat)
            var onClick = composer.rememberedValue()
            if (courseInvalid || onClick === Composer.Empty) {
                onClick = { onOpenCourse(stat.course) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1826667566, "CC(remember):XxtCourseListScreen.kt#9igjgp")
            // Only onOpenChapters is checked, since the course comes in as an argument instead of
            // being captured.
            val chaptersInvalid = composer.changed(onOpenChapters)
            var openChapters = composer.rememberedValue()
            if (chaptersInvalid || openChapters === Composer.Empty) {
                openChapters = { course: XxtCourseItem -> onOpenChapters(course) }
                composer.updateRememberedValue(openChapters)
            }
            sourceInformationMarkerEnd(composer)
            // The card is drawn through a composable lambda called with this composer and 0 as its
            // changed flags.
            @Suppress("UNCHECKED_CAST")
            (@Composable { XxtCourseCard(stat, onClick as () -> Unit, openChapters as (XxtCourseItem) -> Unit) }
                as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When the body is not executed, the group's earlier output stays in place.
        composer.skipToGroupEnd()
    }
}
