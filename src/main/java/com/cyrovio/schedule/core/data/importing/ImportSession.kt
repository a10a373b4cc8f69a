/*
 * Serializes every write to one import run behind a single lock and publishes each result through
 * a StateFlow. Each public operation hands the matching pure ImportRunState method to mutate, so
 * reading, transforming and storing happen as one step. The start method is the only path that
 * replaces the task id.
 */
package com.cyrovio.schedule.core.data.importing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 导入运行时的单一写入点。所有身份判定、运行状态 replacement 与订阅者可见性
 * 都在同一把锁下发生，因此一个任务内部不存在“身份已换、状态尚未换”的可见窗口。
 */
class ImportSession(initialTaskId: String = "task_0") {
    private val lock = Any()
    private val _state = MutableStateFlow(ImportRunState(initialTaskId))

    val state: StateFlow<ImportRunState> = _state
    val currentTaskId: String get() = _state.value.taskId

    fun start(taskId: String, lineageId: String = "import_$taskId"): ImportRunState =
        synchronized(lock) {
            // The current run's state is not checked here, so whatever run is in progress is
            // replaced by the next generation.
            _state.value.startTask(taskId, lineageId).also { _state.value = it }
        }

    fun begin(id: String, taskId: String, detail: String? = null): ImportRunState =
        mutate { it.begin(id, taskId, detail) }

    fun done(id: String, taskId: String, detail: String? = null): ImportRunState =
        mutate { it.done(id, taskId, detail) }

    fun failed(id: String, taskId: String, message: String): ImportRunState =
        mutate { it.failed(id, taskId, message) }

    fun onParsed(taskId: String, outcome: ImportParseOutcome): ImportRunState =
        mutate { it.onParsed(taskId, outcome) }

    fun awaitConfirmation(taskId: String, token: String): ImportRunState =
        mutate { it.awaitConfirmation(taskId, token) }

    fun confirm(taskId: String, token: String): ImportRunState =
        mutate { it.confirm(taskId, token) }

    fun cancel(taskId: String): ImportRunState =
        mutate { it.cancel(taskId) }

    fun finish(taskId: String, message: String): ImportRunState =
        mutate { it.finish(taskId, message) }

    /**
     * 在当前任务上原子地变换阶段树；声明的任务不被接受时状态不变。
     */
    fun mutateStages(taskId: String, transform: (ImportStageSet) -> ImportStageSet): ImportRunState =
        mutate { state ->
            if (!state.accepts(taskId)) return@mutate state
            // The transform runs while the lock is held, so no other write can come between
            // reading the stages and storing the result.
            state.copy(stages = transform(state.stages))
        }

    private fun mutate(transform: (ImportRunState) -> ImportRunState): ImportRunState =
        synchronized(lock) {
            val next = transform(_state.value)
            // StateFlow skips a value equal to the current one. A rejected change returns the same
            // state and so emits nothing to collectors.
            _state.value = next
            next
        }
}
