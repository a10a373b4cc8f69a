/*
 * One same-script slice from splitRuns; end is exclusive, so length matches the text length.
 */
package com.cyrovio.schedule.core.domain.a11y

data class ScriptRun(
    val text: String,
    val script: ScriptClass,
    val start: Int,
    val end: Int,
) {
    val length: Int get() = end - start
}
