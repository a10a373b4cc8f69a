package com.cyrovio.schedule.core.domain.a11y

/** TalkBack politeness for an announcement. */
enum class SpeechPoliteness { Polite, Assertive }
