/*
 * Holds the immutable state for a course-chapter screen: the course list and the selected course,
 * chapters with lists of points keyed by string, string sets for expanded, loading and completed
 * entries, progress figures, a sweep counter, and the status, log and tallies of a run. A
 * top-level set supplies the default task types.
 */
package com.cyrovio.schedule.compose.xxt

import com.cyrovio.schedule.core.data.xxt.XxtCourseBrief
import com.cyrovio.schedule.core.data.xxt.XxtCourseChapter
import com.cyrovio.schedule.core.data.xxt.XxtCoursePoint
import com.cyrovio.schedule.core.network.XxtApi

/**
 * Every field has a default, so a bare constructor call gives an idle, empty state with no
 * selection, no error, all counters at zero, scope "chapters" and the default task types.
 */
data class XxtChaptersUiState(
    val briefs: List<XxtCourseBrief> = emptyList(),
    val brief: XxtCourseBrief? = null,
    val chapters: List<XxtCourseChapter> = emptyList(),
    val points: Map<String, List<XxtCoursePoint>> = emptyMap(),
    val expanded: Set<String> = emptySet(),
    val pointsLoading: Set<String> = emptySet(),
    val completed: Set<String> = emptySet(),
    val loading: Boolean = false,
    val error: String? = null,
    val progressTotal: Int = 0,
    val progressDone: Int = 0,
    val progressPercent: Int = 0,
    val progressPartial: Boolean = false,
    val progressLoading: Boolean = false,
    /** 进度扫描：已扫课程数 / 总课程数。 */
    val sweepDone: Int = 0,
    val sweepTotal: Int = 0,
    val sweepRunning: Boolean = false,
    val showPending: Boolean = false,
    val running: Boolean = false,
    val runChapterId: String? = null,
    val runLog: List<String> = emptyList(),
    val runNotice: String? = null,
    val runDone: Boolean = false,
    val runOk: Boolean = false,
    val runErrorCount: Int = 0,
    val runPointOk: Int = 0,
    val runPointSkip: Int = 0,
    val runPointError: Int = 0,
    val runPointWarn: Int = 0,
    val runEmptyChapters: Int = 0,
    val batchTotal: Int = 0,
    val batchIndex: Int = 0,
    val scope: String = "chapters",
    /** Enabled point-type codes; defaults to [XXT_DEFAULT_TASK_TYPES]. */
    val taskTypes: Set<String> = XXT_DEFAULT_TASK_TYPES,
    /** Phase of the running operation; "" by default. */
    val phase: String = "",
    val features: XxtApi.XxtFeatures? = null,
)

/** 默认刷的任务点类型。 */
val XXT_DEFAULT_TASK_TYPES: Set<String> = setOf("video", "document", "read")
