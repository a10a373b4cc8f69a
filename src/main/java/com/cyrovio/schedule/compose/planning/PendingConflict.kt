package com.cyrovio.schedule.compose.planning

import com.cyrovio.schedule.core.domain.planning.ConflictReport
import com.cyrovio.schedule.core.domain.planning.Placement
import com.cyrovio.schedule.core.model.Course

/**
 * 提交保存时收集到的冲突快照。
 */
data class PendingConflict(
    val course: Course,
    val placement: Placement,
    val report: ConflictReport,
)
