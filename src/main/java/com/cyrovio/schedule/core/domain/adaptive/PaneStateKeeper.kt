package com.cyrovio.schedule.core.domain.adaptive

/**
 * Thin persistence adapter around a string-encoded pane state.
 * [persist] never throws: store failures degrade to `false`.
 */
class PaneStateKeeper(
    private val load: () -> String?,
    private val store: (String) -> Unit,
) {
    fun persist(state: MultiPaneState): Boolean = runCatching {
        store(PaneStateCodec.encode(state))
        true
    }.getOrDefault(false)

    fun restore(): RestoreResult = PaneStateCodec.decode(load())

    fun hasSavedContent(): Boolean = PaneStateCodec.peekHasEntries(load())
}
