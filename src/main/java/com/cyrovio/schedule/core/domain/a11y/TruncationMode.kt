/*
 * Chooses which part TextTruncator.truncate drops; Clip cuts without adding an ellipsis.
 */
package com.cyrovio.schedule.core.domain.a11y

enum class TruncationMode { Clip, Tail, Middle, Head }
