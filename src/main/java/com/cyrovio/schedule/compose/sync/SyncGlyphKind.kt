/*
 * Plain enum of thirteen glyph kinds, carrying no data beyond their names.
 */
package com.cyrovio.schedule.compose.sync

enum class SyncGlyphKind {
    Back,
    Chevron,
    Cloud,
    Device,
    Transfer,
    History,
    Warning,
    Info,
    Check,
    Inbox,
    Loading,
    Conflict,
    Schema
}
