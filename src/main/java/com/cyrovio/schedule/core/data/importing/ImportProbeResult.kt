/*
 * Pairs a detected format with its confidence; the reader name defaults from the format, and
 * percent clamps the confidence to 0..1 before rounding it.
 */
package com.cyrovio.schedule.core.data.importing

import kotlin.math.roundToInt

data class ImportProbeResult(
    val format: ImportProbeFormat,
    /** 0.0..1.0 */
    val confidence: Double,
    val readerName: String = format.readerName,
) {
    val label: String get() = format.label
    val hasReader: Boolean get() = readerName.isNotEmpty()
    val percent: Int get() = (confidence.coerceIn(0.0, 1.0) * 100).roundToInt()
}
