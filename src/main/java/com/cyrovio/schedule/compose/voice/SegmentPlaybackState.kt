/*
 * Four playback phases of a segment, from Idle through Finished.
 */
package com.cyrovio.schedule.compose.voice

enum class SegmentPlaybackState { Idle, Playing, Paused, Finished }
