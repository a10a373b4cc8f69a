package com.cyrovio.schedule.core.domain.voice

import com.cyrovio.schedule.core.domain.a11y.SpeechPoliteness

data class AnnounceDecision(
    val announce: Boolean,
    /** When non-null, do not speak now; defer this announcement until this minute-of-day. */
    val deferredUntilMinute: Int? = null,
    val reason: String = "",
    val politeness: SpeechPoliteness = SpeechPoliteness.Polite,
    val interrupt: Boolean = false,
    val trigger: AnnounceTrigger,
) {
    /**
     * Derived only from deferredUntilMinute; announce is a separate field, so both can be true
     * together.
     */
    val deferred: Boolean get() = deferredUntilMinute != null
}
