/*
 * Names the four kinds of state a sync view can show: loading, empty, error or informational.
 */
package com.cyrovio.schedule.compose.sync

enum class SyncStateKind {
    Loading,
    Empty,
    Error,
    Info,
}
