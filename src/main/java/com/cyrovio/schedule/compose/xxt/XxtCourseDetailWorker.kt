package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief
import com.cyrovio.schedule.core.data.xxt.XxtCourseChapter
import com.cyrovio.schedule.core.network.XxtApi
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

// Takes chapters off the shared cursor until the queue is used up; a failed lookup still counts toward the sweep.
private suspend fun runCourseWorker(
    cursor: Ref.IntRef,
    queue: List<XxtCourseChapter>,
    xxt: XxtApi,
    target: XxtCourseBrief,
    holder: XxtChaptersHolder,
) {
    while (true) {
        // The index is claimed before the bounds check, so each worker leaves the cursor one past
        // the queue end.
        val idx = cursor.element
        cursor.element = idx + 1
        if (idx >= queue.size) break
        val chapter = queue[idx]
        val result = try {
            xxt.getCoursePoints(
                chapterId = chapter.chapterId,
                courseId = target.courseId,
                classId = target.classId,
                cpi = target.cpi,
            )
        } catch (e: CancellationException) {
            // Rethrown so the broad catch below doesn't count cancellation as a failed lookup.
            throw e
        } catch (e: Exception) {
            null
        }
        // State is reread after the call, keeping other workers' updates; sweepDone rises either
        // way.
        holder.state = if (result != null && result.success) {
            holder.state.copy(
                points = holder.state.points + (chapter.chapterId to result.points),
                sweepDone = holder.state.sweepDone + 1,
            )
        } else {
            holder.state.copy(sweepDone = holder.state.sweepDone + 1)
        }
    }
}

/**
 * Reads every chapter's points with [workers] parallel workers sharing one cursor; the sweep
 * counters in [holder] go from 0 to the chapter count.
 */
internal suspend fun sweepCoursePoints(
    xxt: XxtApi,
    target: XxtCourseBrief,
    chapters: List<XxtCourseChapter>,
    holder: XxtChaptersHolder,
    workers: Int,
) = coroutineScope {
    holder.state = holder.state.copy(sweepDone = 0, sweepTotal = chapters.size, sweepRunning = true)
    val cursor = Ref.IntRef()
    (1..workers.coerceIn(1, 8)).map { launch { runCourseWorker(cursor, chapters, xxt, target, holder) } }.joinAll()
    holder.state = holder.state.copy(sweepRunning = false)
}
