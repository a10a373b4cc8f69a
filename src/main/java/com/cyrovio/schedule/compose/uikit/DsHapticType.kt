package com.cyrovio.schedule.compose.uikit

/**
 * The when in toPlatformType covers every entry, so a new entry will not compile until it is
 * mapped.
 */
enum class DsHapticType {
    Confirm,
    VirtualKey,
    TextHandleMove,
    LongPress,
    /** A selection stepping to the next segment or slider stop. */
    SegmentTick,
    /** A drag let go after it moved a value. */
    GestureEnd,
    /** A swipe that deletes an item. */
    ConfirmDeletion
}
