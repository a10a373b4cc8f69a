package com.cyrovio.schedule.core.data.importing

/** 阶段树的纯变换：追加新阶段（受数量与体积上限约束）与分叉到新任务。 */
object ImportStages {

    /**
     * 把 [draft] 存成新阶段并选中它。超过上限或草稿不能成阶段时阶段树与选择不变，只带回提示。
     */
    fun append(stages: ImportStageSet, draft: ImportDraft, label: String, kind: ImportStageKind): ImportStagesOutcome {
        val created = ImportStage.create(stages.lineageId, stages.generation, draft, label, kind)
        val stage = created.getOrElse { error ->
            val notice = error.message ?: "未能保存阶段"
            return ImportStagesOutcome(stages.copy(notice = notice), null, notice)
        }
        val totalBytes = stages.stages.sumOf { it.retainedBytes } + stage.retainedBytes
        if (stages.stages.size >= ImportStageSet.MaxStageCount || totalBytes > ImportStageSet.MaxTotalBytes) {
            return ImportStagesOutcome(stages.copy(notice = ImportStageSet.LimitMessage), null, ImportStageSet.LimitMessage)
        }
        val notice = "已保存阶段「${stage.label}」（${stage.courseCount} 门课程）"
        val next = stages.copy(
            stages = stages.stages + stage,
            selectedId = if (stages.selectionLocked) stages.selectedId else stage.id,
            notice = notice,
        )
        return ImportStagesOutcome(next, stage, notice)
    }

    /** 新任务沿用已有阶段与选择，换成新的任务线并把代数加一。 */
    fun fork(stages: ImportStageSet, lineageId: String): ImportStageSet =
        stages.copy(lineageId = lineageId, generation = stages.generation + 1, selectionLocked = false, notice = null)
}
