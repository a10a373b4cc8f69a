/*
 * Holds the stages of one import lineage along with the current selection. selectedDraft restores
 * whichever stage the selection points at.
 */
package com.cyrovio.schedule.core.data.importing

import java.util.UUID

data class ImportStageSet(
    val lineageId: String,
    val generation: Long = 0,
    val stages: List<ImportStage> = emptyList(),
    val selectedId: String? = null,
    val selectionLocked: Boolean = false,
    val notice: String? = null,
) {
    /**
     * Null when selectedId is null or no stage has that id.
     */
    val selected: ImportStage? get() = stages.firstOrNull { it.id == selectedId }

    /**
     * Fails with a message when nothing is selected; otherwise returns the stage's own restore
     * result.
     */
    fun selectedDraft(): Result<ImportDraft> =
        selected?.restore() ?: Result.failure(IllegalStateException("还没有可预览的阶段"))

    companion object {
        const val MaxStageCount = 32
        // 1048576 bytes, four times the single-stage cap.
        const val MaxTotalBytes = 1024 * 1024
        const val LimitMessage = "已达到阶段保存上限（32 个或 1 MiB）。已有阶段和当前选择已保留，请从现有阶段继续预览，或新建导入。"

        // Starts empty at generation 0, with no selection, under a fresh random lineage id.
        fun new(lineageId: String = "import_${UUID.randomUUID()}"): ImportStageSet = ImportStageSet(lineageId)
    }
}
