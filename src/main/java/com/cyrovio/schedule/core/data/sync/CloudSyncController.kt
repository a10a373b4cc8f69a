/*
 * Keeps one mutable sync state beside an offline operation queue; callers drive a run through
 * beginPhase, advance, then finish or fail. Every mutator stores a copied state and returns
 * state(), so callers receive a snapshot. Queue calls are delegated, with failed operations handed
 * the controller's retry policy. Errors are held twice: in the state, cleared by beginPhase, and
 * in separate fields cleared only by finish.
 */
package com.cyrovio.schedule.core.data.sync

/** 纯 Kotlin 同步调度内核：状态、离线队列、重试和配额在这里通过类型收敛。 */
class CloudSyncController(
    private val policy: RetryPolicy = RetryPolicy(),
    queueCapacity: Int = 64
) {
    private val queue = CloudOfflineQueue(queueCapacity)
    private var state = CloudSyncState()
    private var lastError: SyncErrorClass? = null
    private var lastErrorMessage: String = ""

    /**
     * Pending counts come from the live queue on each call, not from the stored state.
     */
    fun state(): CloudSyncState = state.copy(pendingOperations = queue.size, pendingBytes = queue.pendingBytes())

    fun queue(): CloudOfflineQueue = queue

    fun beginPhase(phase: CloudSyncPhase, online: Boolean = state.online): CloudSyncState {
        // Busy phases restart progress at 0; non-busy phases keep the previous value.
        state = state.copy(phase = phase, progress = if (phase.busy) 0f else state.progress, error = null, errorMessage = "", online = online)
        return state()
    }

    fun advance(progress: Float, phase: CloudSyncPhase = state.phase): CloudSyncState {
        state = state.copy(phase = phase, progress = progress.coerceIn(0f, 1f))
        return state()
    }

    fun finish(now: Long, syncedBytes: Long = 0L): CloudSyncState {
        // Progress is forced to 1, and synced bytes are added to used quota.
        state = state.copy(phase = CloudSyncPhase.Idle, progress = 1f, lastSyncedAt = now, quota = state.quota.consuming(syncedBytes), error = null, errorMessage = "")
        lastError = null
        lastErrorMessage = ""
        return state()
    }

    fun fail(now: Long, errorClass: SyncErrorClass, message: String): CloudSyncState {
        lastError = errorClass
        lastErrorMessage = message
        // QuotaExceeded is tested first, so it wins even when that class is retryable.
        val phase = when {
            errorClass == SyncErrorClass.QuotaExceeded -> CloudSyncPhase.QuotaExceeded
            errorClass.retryable -> CloudSyncPhase.WaitingRetry
            else -> CloudSyncPhase.Failed
        }
        state = state.copy(phase = phase, error = errorClass, errorMessage = message)
        return state()
    }

    fun goOffline(): CloudSyncState { state = state.copy(phase = CloudSyncPhase.Offline, online = false); return state() }
    /**
     * Always returns to Idle, and neither this nor goOffline clears a stored error.
     */
    fun goOnline(): CloudSyncState { state = state.copy(phase = CloudSyncPhase.Idle, online = true); return state() }
    fun enqueue(operation: CloudOperation): CloudOperation = queue.enqueue(operation)
    fun dueOperations(now: Long): List<CloudOperation> = queue.due(now)
    fun failOperation(id: String, now: Long, errorClass: SyncErrorClass, seed: String = id) = queue.fail(id, now, policy, errorClass, seed)
    fun completeOperation(id: String): Boolean = queue.complete(id)
    /**
     * Reads the stored quota, which only finish or updateQuota change.
     */
    fun hasRoomFor(bytes: Long): Boolean = state.quota.canFit(bytes)
    fun updateQuota(quota: CloudQuota): CloudSyncState { state = state.copy(quota = quota); return state() }
    fun lastError(): SyncErrorClass? = lastError
    fun lastErrorMessage(): String = lastErrorMessage
}
