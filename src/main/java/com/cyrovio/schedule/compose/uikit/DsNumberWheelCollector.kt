/*
 * Turns emitted wheel positions into values as offsets from valueRange.first, so in 5..20 position
 * 3 gives 8, reported only when it differs from current.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class DsNumberWheelCollector(
    private val listState: LazyListState,
    private val valueRange: IntRange,
    private val onValueChange: (Int) -> Unit,
    private val current: State<Int>,
) : FlowCollector<Number> {

    override suspend fun emit(value: Number) {
        val centeredRaw = value.toInt()
        // Skipped until items are laid out.
        if (listState.layoutInfo.visibleItemsInfo.isEmpty()) return
        val actualValue = valueRange.first + centeredRaw
        if (actualValue != current.value) {
            onValueChange(actualValue)
        }
    }
}
