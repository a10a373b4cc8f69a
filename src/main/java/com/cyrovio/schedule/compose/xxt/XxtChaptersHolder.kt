/*
 * Gathers a chapter screen's Compose state: the UI state, several integer counters, a
 * string-and-number request pair, a batch filter flag and a coroutine job, so that each write
 * recomposes its readers.
 */
package com.cyrovio.schedule.compose.xxt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

internal class XxtChaptersHolder {
    var state by mutableStateOf(XxtChaptersUiState())
    var briefsToken by mutableStateOf(0)
    var chaptersToken by mutableStateOf(0)
    /**
     * Null until a pair is set.
     */
    var pointsRequest by mutableStateOf<Pair<String, Int>?>(null)
    var runToken by mutableStateOf(0)
    var batchToken by mutableStateOf(0)
    var progressToken by mutableStateOf(0)
    var sweepToken by mutableStateOf(0)
    var batchOnlyUnpassed by mutableStateOf(false)
    /**
     * Holding the job in observable state lets readers recompose when it is set or cleared.
     */
    var runJob by mutableStateOf<Job?>(null)
}
