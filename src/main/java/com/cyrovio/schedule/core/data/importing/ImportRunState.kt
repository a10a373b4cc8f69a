/*
 * Holds the immutable state of one import run and produces every transition as a new copy through
 * pure methods. Mutators first check that the declared task id is the current one and that the run
 * is neither finished nor cancelled, and they return the same instance otherwise, so a stale task
 * changes nothing. Steps advance through begin and done, and onParsed settles several steps at
 * once. The failed and cancel transitions turn the remaining PENDING steps into SKIPPED. A
 * confirmation gate stores a token that confirm must echo, and startTask opens the next generation
 * with a forked stage set.
 */
package com.cyrovio.schedule.core.data.importing

/**
 * 单次导入运行（一次业务任务）的全部易变状态：阶段树、确认门闩、终态与提示。
 * 全部转换经由本类的纯方法产生。
 *
 * [taskId] 是任务身份。reducer 由任务声明所属任务：声明任务非当前身份一律丢弃，
 * 旧任务保持静默。
 */
data class ImportRunState(
    val taskId: String,
    val generation: Long = 0,
    val steps: List<ImportStep> = ImportStepCatalog.initial(),
    val awaitingConfirmation: Boolean = false,
    /** 等待确认时，确认必须携带的令牌。 */
    val confirmationToken: String? = null,
    val cancelled: Boolean = false,
    val finished: Boolean = false,
    val draft: ImportDraft? = null,
    val stages: ImportStageSet = ImportStageSet.new(),
    val message: String? = null,
    val error: String? = null,
) {
    /** 任务未终态（未完成且未取消）。 */
    val active: Boolean get() = !cancelled && !finished

    /**
     * 仅当声明的任务就是当前任务且当前任务未终态时接受修改。
     */
    fun accepts(taskId: String): Boolean = taskId == this.taskId && active

    /**
     * Returns the id of the first RUNNING step. This is null when no step is running, for example
     * before any begin call.
     */
    fun currentStep(): String? = steps.firstOrNull { it.status == ImportStepStatus.RUNNING }?.id

    fun step(id: String): ImportStep? = steps.firstOrNull { it.id == id }

    internal fun withStep(
        id: String,
        status: ImportStepStatus,
        detail: String? = null,
        taskId: String,
    ): ImportRunState {
        if (!accepts(taskId)) return this
        return copy(
            steps = steps.map {
                // A null detail keeps the earlier one, so begin(id, task, "reading") followed by
                // done(id, task) ends with status DONE and detail still "reading".
                if (it.id == id) it.copy(status = status, detail = detail ?: it.detail) else it
            },
        )
    }

    fun begin(id: String, taskId: String, detail: String? = null) =
        withStep(id, ImportStepStatus.RUNNING, detail, taskId)

    fun done(id: String, taskId: String, detail: String? = null) =
        withStep(id, ImportStepStatus.DONE, detail, taskId)

    /**
     * 失败固化为终态：跳过其余未执行步骤并记录失败步骤，终态后任务不再改写。
     */
    fun failed(id: String, taskId: String, message: String): ImportRunState {
        if (!accepts(taskId)) return this
        // Pending steps are skipped first and the named step is marked FAILED afterwards, so a
        // step that fails without ever being begun still ends as FAILED rather than SKIPPED.
        return copy(
            steps = steps
                .map { if (it.status == ImportStepStatus.PENDING) it.copy(status = ImportStepStatus.SKIPPED) else it }
                .map { if (it.id == id) it.copy(status = ImportStepStatus.FAILED, detail = message) else it },
            awaitingConfirmation = false,
            finished = true,
            error = message,
        )
    }

    /**
     * 应用一次解析结果：把草稿追加为新阶段，并据此更新各步骤状态。
     * 使用容错解析时，Strict 的诊断记在对应步骤的详情里。
     */
    fun onParsed(taskId: String, outcome: ImportParseOutcome): ImportRunState {
        if (!accepts(taskId)) return this
        val draft = outcome.draft
        // A missing draft counts as a failure of the strict step and makes the run terminal. Its
        // message is the outcome's user message or a fixed fallback text.
        if (draft == null) {
            return failed(
                id = "strict",
                taskId = taskId,
                message = outcome.userMessage ?: "\u89e3\u6790\u5931\u8d25\uff0c\u672a\u91c7\u7528\u672a\u5b8c\u6210\u7684\u8bfe\u7a0b\u6570\u636e",
            )
        }
        // A tolerant parse is recorded as a TOLERANT stage and a strict one as PARSED. The append
        // result carries the new stage set, the created stage if there is one, and a notice.
        val appended = if (outcome.usedTolerance) {
            ImportStages.append(
                stages,
                draft,
                ImportStageKind.TOLERANT.label,
                ImportStageKind.TOLERANT,
            )
        } else {
            ImportStages.append(stages, draft, ImportStageKind.PARSED.label, ImportStageKind.PARSED)
        }
        // These locals shadow the properties, so the copy below stores the appended stage set.
        val stages = appended.state
        val notice = appended.notice
        return copy(
            steps = steps.map {
                when (it.id) {
                    "detect", "read" -> it.copy(status = ImportStepStatus.DONE)
                    "strict" -> if (outcome.usedTolerance) {
                        // When tolerance was needed, strict stays FAILED, and its detail holds the
                        // strict errors joined by a fixed separator and cut to 200 characters.
                        it.copy(
                            status = ImportStepStatus.FAILED,
                            detail = outcome.strictErrors.joinToString("\uff1b").take(200),
                        )
                    } else {
                        it.copy(status = ImportStepStatus.DONE)
                    }
                    "tolerant" -> it.copy(
                        status = if (outcome.usedTolerance) ImportStepStatus.DONE else ImportStepStatus.SKIPPED,
                    )
                    "stage" -> it.copy(
                        status = if (appended.stage != null) ImportStepStatus.DONE else ImportStepStatus.FAILED,
                        detail = appended.notice,
                    )
                    else -> it
                }
            },
            draft = draft,
            stages = stages,
            message = notice,
        )
    }

    fun awaitConfirmation(taskId: String, token: String): ImportRunState {
        if (!accepts(taskId)) return this
        return copy(awaitingConfirmation = true, confirmationToken = token)
    }

    fun confirm(taskId: String, token: String): ImportRunState {
        // A wrong token, a stale task, or no pending confirmation each return the same state, so
        // the gate opens only for the stored token.
        if (!accepts(taskId) || !awaitingConfirmation || confirmationToken != token) return this
        return copy(awaitingConfirmation = false, confirmationToken = null)
    }

    fun cancel(taskId: String): ImportRunState {
        // Cancellation is refused only for another task or a finished run, so a run that is
        // already cancelled can be cancelled again.
        if (taskId != this.taskId || finished) return this
        return copy(
            steps = steps.map {
                if (it.status == ImportStepStatus.PENDING) it.copy(status = ImportStepStatus.SKIPPED) else it
            },
            awaitingConfirmation = false,
            cancelled = true,
        )
    }

    fun finish(taskId: String, message: String): ImportRunState {
        if (!accepts(taskId)) return this
        // Finishing leaves every step status as it is.
        return copy(awaitingConfirmation = false, finished = true, message = message)
    }

    /**
     * 开始新的导入任务：代数加一，步骤重置，阶段树从当前阶段树分叉。
     */
    fun startTask(taskId: String, lineageId: String): ImportRunState =
        ImportRunState(
            taskId = taskId,
            generation = generation + 1,
            steps = ImportStepCatalog.initial(),
            stages = ImportStages.fork(stages, lineageId),
        )
}
