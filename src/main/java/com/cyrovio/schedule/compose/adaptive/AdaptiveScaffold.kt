package com.cyrovio.schedule.compose.adaptive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

// Remembers the adaptive scaffold state across recompositions and configuration changes.
@Composable
fun rememberAdaptiveScaffoldState(
    initialDestination: Int = 0,
    initialPaneFraction: Float = 0.38f
): AdaptiveScaffoldState {
    // Both fields are saved as strings; a missing or unparsable entry restores as 0 or 0.38f, not
    // the caller's initial values.
    val saver = listSaver<AdaptiveScaffoldState, String>(
        save = { listOf(it.selectedDestination.toString(), it.paneFraction.toString()) },
        restore = {
            AdaptiveScaffoldState(
                it.getOrNull(0)?.toIntOrNull() ?: 0,
                it.getOrNull(1)?.toFloatOrNull() ?: 0.38f
            )
        }
    )
    // Initial arguments apply only on first creation; after recreation the saved values win.
    return rememberSaveable(saver = saver) {
        AdaptiveScaffoldState(
            initialDestination,
            initialPaneFraction
        )
    }
}
