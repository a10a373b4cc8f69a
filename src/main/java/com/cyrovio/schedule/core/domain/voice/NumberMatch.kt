/*
 * Holds a matched number's length, its spoken form and a kind string.
 */
package com.cyrovio.schedule.core.domain.voice

data class NumberMatch(
    val length: Int,
    val spoken: String,
    val kind: String,
)
