package com.cyrovio.schedule.core.domain.planning

/** 推荐候选的排序解释。 [delta] 为正=加分，为负=减分。 */
data class MoveReason(val code: String, val label: String, val delta: Int)
