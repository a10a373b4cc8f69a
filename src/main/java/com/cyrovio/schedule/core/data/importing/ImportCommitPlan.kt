/*
 * Carries the result of ImportCommit.preview so the user can review it before ImportCommit.commit
 * writes finalCourses. confirmMessage and summary are computed on access from the plan's counts.
 * confirmMessage is the prompt used when requiresExplicitConfirmation is set, meaning REPLACE
 * would drop the term's existing courses.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.model.Course

/**
 * 导入确认前的计划。
 */
data class ImportCommitPlan(
    val mode: ImportCommitMode,
    val term: String,
    /** 待写入的草稿。 */
    val draft: ImportDraft,
    /** 当前学期已存在课程门数。 */
    val existingForTermCount: Int,
    /** 由草稿生成的课程，ID 与颜色在预览时分配。 */
    val addedCourses: List<Course>,
    /** 最终写入的课程列表。 */
    val finalCourses: List<Course>,
    /** 与已有课程重复的门数。 */
    val mergedCount: Int,
    /** 时间冲突列表（仅提示）。 */
    val conflicts: List<ImportConflict>,
    val requiresExplicitConfirmation: Boolean,
    val conflictNotice: String?,
) {
    val confirmMessage: String
        get() = "该学期已有 $existingForTermCount 门课程，是否覆盖？\n" +
            "点击“确定”将删除旧课程并导入新数据，点击“取消”将合并新旧课程。"

    /** 合并摘要。 */
    val summary: String
        get() = "即将导入 ${draft.courses.size} 门课程，请确认后写入课表。" +
            " 该学期现有 $existingForTermCount 门 · 重复 $mergedCount 门（周次合并，不会翻倍）。"
}
