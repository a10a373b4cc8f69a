/*
 * Fetches the detail items for each grade in the batch at the same time, one async task per grade
 * in the caller's scope, and stores each outcome in api.gradeDetailCache. execute returns only
 * after every task has finished.
 */
package com.cyrovio.schedule.core.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 并行拉取所有成绩的明细项（batch 大小内并发），失败项写入缓存的 error 字段 */
internal class FetchAllGradeDetailsBatch(
    private val batch: List<JwApi.Grade>,
    private val api: JwApi,
) {
    /**
     * The result list holds only Unit values, so callers read the cache instead. Exceptions are
     * caught inside each task, so awaitAll only rethrows a Throwable that is not an Exception.
     */
    suspend fun execute(scope: CoroutineScope): List<Unit> =
        batch.map { grade ->
            scope.async {
                // The key uses the raw, possibly null, ids, while the fetch below gets "" in place
                // of each null.
                val key = api.detailKey(grade.xs0101id, grade.jx0404id, grade.cj0708id)
                try {
                    val items = api.fetchGradeDetails(
                        grade.xs0101id ?: "", grade.jx0404id ?: "",
                        grade.cj0708id ?: "", grade.score,
                    )
                    api.gradeDetailCache[key] = JwApi.GradeDetailEntry(items, null)
                } catch (e: Exception) {
                    // On failure the entry has no items and the exception message, or 获取失败 when
                    // that message is null.
                    api.gradeDetailCache[key] = JwApi.GradeDetailEntry(
                        emptyList(),
                        e.message ?: "获取失败",
                    )
                }
            }
        }.awaitAll()
}
