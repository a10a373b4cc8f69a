/*
 * Chooses whether pronounce builds only plain text or SSML too.
 */
package com.cyrovio.schedule.core.domain.voice

enum class PronunciationMode {
    Plain,
    Ssml,
}
