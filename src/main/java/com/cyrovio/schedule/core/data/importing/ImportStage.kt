/*
 * Stores one import draft as a JSON snapshot, tagged with its lineage, generation and kind. create
 * checks and serialises a draft into a stage. restore parses the payload back and runs stored
 * validation again, so a stage only ever yields a draft that passes it. Both sides cap the UTF-8
 * payload at 262144 bytes (256 KiB).
 */
package com.cyrovio.schedule.core.data.importing

import java.util.UUID

data class ImportStage(
    val id: String,
    val lineageId: String,
    val generation: Long,
    val label: String,
    val kind: ImportStageKind,
    val payload: String,
    val courseCount: Int,
    val createdAt: Long,
) {
    /**
     * Computed again from the payload on each access.
     */
    val retainedBytes: Int get() = ImportJson.utf8Size(payload)

    fun restore(): Result<ImportDraft> = runCatching {
        // Size is checked before parsing, so an oversized payload is never parsed.
        check(retainedBytes <= 262144) {
            "单个阶段超过 256 KiB，未采用未完成的课程数据"
        }
        val draft = ImportDraft.fromJson(payload)
        val errors = ImportValidator.validateStored(draft)
        // Joins all validation errors with "；" into a single failure message.
        check(errors.isEmpty()) {
            errors.joinToString("；") + "，未采用未完成的课程数据"
        }
        draft
    }

    companion object {
        fun create(
            lineageId: String,
            generation: Long,
            draft: ImportDraft,
            label: String,
            kind: ImportStageKind,
        ): Result<ImportStage> = runCatching {
            // Any failed require here becomes a Result.failure, and no stage is built.
            require(lineageId.isNotBlank() && lineageId.length <= 128) { "导入任务标识无效" }
            require(draft.courses.isNotEmpty()) { "课表没有完整课程，不能保存为阶段" }
            val payload = draft.toJson()
            require(ImportJson.utf8Size(payload) <= 262144) {
                "单个阶段超过 256 KiB，未保存；已有选择不变"
            }
            // The id is random with a "stage_" prefix, and the label is cut to 120 characters.
            ImportStage(
                id = "stage_${UUID.randomUUID()}",
                lineageId = lineageId,
                generation = generation,
                label = label.take(120),
                kind = kind,
                payload = payload,
                courseCount = draft.courses.size,
                createdAt = System.currentTimeMillis(),
            )
        }
    }
}
