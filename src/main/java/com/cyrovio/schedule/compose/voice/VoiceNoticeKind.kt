package com.cyrovio.schedule.compose.voice

/** Lightweight notice kinds. */
enum class VoiceNoticeKind { Info, Warning, Error, Success }
