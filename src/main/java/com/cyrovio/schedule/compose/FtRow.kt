/*
 * Immutable row holding an Int score and four optional Double values, each null by default.
 */
package com.cyrovio.schedule.compose

internal data class FtRow(
    val score: Int,
    val m12: Double? = null,
    val m34: Double? = null,
    val f12: Double? = null,
    val f34: Double? = null
)
