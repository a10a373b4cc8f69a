/*
 * Flags which inset edges changed; anyChanged is true when at least one of the four flags is set.
 */
package com.cyrovio.schedule.core.domain.adaptive

/** 各方向 inset 是否发生变化。 */
data class InsetsDelta(
    val topChanged: Boolean,
    val bottomChanged: Boolean,
    val sidesChanged: Boolean,
    val imeChanged: Boolean,
) {
    val anyChanged: Boolean
        get() = topChanged || bottomChanged || sidesChanged || imeChanged
}
