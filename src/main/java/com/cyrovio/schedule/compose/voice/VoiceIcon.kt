/*
 * Ten icon identifiers covering playback, volume, navigation and confirmation marks.
 */
package com.cyrovio.schedule.compose.voice

/** Lightweight icon set. */
enum class VoiceIcon {
    Play, Pause, Previous, Next, Repeat, Stop, Volume, Mute, ChevronRight, Check,
}
