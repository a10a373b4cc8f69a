/*
 * Holds the allowed-transition table and applies transitions by copying SyncHistoryEntry.
 * transition enforces the table with require, while tryTransition checks first and returns null
 * instead of throwing. A run goes from Pending to Running, may loop through Retrying back to
 * Running, and ends in a terminal state.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 同步状态机——集中定义合法状态迁移。
 */
object SyncStateMachine {

    private val allowed: Map<SyncRunStatus, Set<SyncRunStatus>> = mapOf(
        SyncRunStatus.Pending to setOf(SyncRunStatus.Running, SyncRunStatus.Cancelled, SyncRunStatus.Skipped),
        SyncRunStatus.Running to setOf(
            SyncRunStatus.Succeeded,
            SyncRunStatus.PartiallySucceeded,
            SyncRunStatus.Failed,
            SyncRunStatus.Retrying,
            SyncRunStatus.Cancelled,
        ),
        SyncRunStatus.Retrying to setOf(SyncRunStatus.Running, SyncRunStatus.Failed, SyncRunStatus.Cancelled),
        SyncRunStatus.Succeeded to emptySet(),
        SyncRunStatus.PartiallySucceeded to emptySet(),
        SyncRunStatus.Failed to emptySet(),
        SyncRunStatus.Cancelled to emptySet(),
        SyncRunStatus.Skipped to emptySet(),
    )

    /**
     * A status missing from the table gives an empty set, so the answer is false rather than an
     * exception.
     */
    fun canTransition(from: SyncRunStatus, to: SyncRunStatus): Boolean = to in allowed[from].orEmpty()

    fun nextStates(from: SyncRunStatus): Set<SyncRunStatus> = allowed[from].orEmpty()

    /**
     * 产出一条迁移后的新历史记录。非法迁移抛出 [IllegalArgumentException]。
     */
    fun transition(
        entry: SyncHistoryEntry,
        to: SyncRunStatus,
        now: Long,
        errorClass: SyncErrorClass? = null,
        message: String = "",
        recordsTransferred: Int = entry.recordsTransferred,
        bytes: Long = entry.bytes,
        nextRetryAt: Long? = null,
    ): SyncHistoryEntry {
        // A rejected move, such as Succeeded → Running, throws IllegalArgumentException naming
        // both labels.
        require(canTransition(entry.status, to)) {
            "非法状态迁移：${entry.status.label} → ${to.label}"
        }
        // finishedAt is stamped with now only on terminal targets and is cleared to null
        // otherwise.
        val terminal = to.terminal
        // attempt rises only on entering Retrying, so a Running entry with attempt 1 becomes
        // attempt 2. retryable comes only from the passed errorClass and is false when none is
        // given.
        return entry.copy(
            status = to,
            finishedAt = if (terminal) now else null,
            attempt = if (to == SyncRunStatus.Retrying) entry.attempt + 1 else entry.attempt,
            errorClass = errorClass ?: if (to == SyncRunStatus.Succeeded ||
                to == SyncRunStatus.PartiallySucceeded
            ) {
                // Success states drop the stored error when no new errorClass is supplied.
                null
            } else {
                // Other targets keep the previous errorClass.
                entry.errorClass
            },
            message = message.ifBlank { entry.message },
            recordsTransferred = recordsTransferred,
            bytes = bytes,
            retryable = errorClass?.retryable ?: false,
            nextRetryAt = nextRetryAt,
        )
    }

    /** 试迁移：非法时返回 null。 */
    fun tryTransition(
        entry: SyncHistoryEntry,
        to: SyncRunStatus,
        now: Long,
        errorClass: SyncErrorClass? = null,
        message: String = "",
    ): SyncHistoryEntry? = if (canTransition(entry.status, to)) {
        // Only five arguments are forwarded, so recordsTransferred and bytes keep the entry's
        // values and nextRetryAt resets to null.
        transition(entry, to, now, errorClass, message)
    } else {
        null
    }
}
