package com.cyrovio.schedule.compose.uikit

/**
 * The when in toPlatformType covers every entry, so a new entry will not compile until it is
 * mapped.
 */
enum class DsHapticType {
    Confirm,
    VirtualKey,
    TextHandleMove,
    LongPress
}
