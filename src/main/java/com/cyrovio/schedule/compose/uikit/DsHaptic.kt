/*
 * Maps the design system's haptic types to Compose HapticFeedbackType values and gives composables
 * a callback that plays them. The callback plays feedback only while the shared DsHapticController
 * switch is on. Confirm and LongPress both map to the same platform type.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

@Composable
fun rememberDsHaptic(): (DsHapticType) -> Unit {
    val haptic = LocalHapticFeedback.current
    // Reading the state here makes the composable recompose when the switch flips, and remember
    // then builds a new lambda because enabled is a key.
    val enabled = DsHapticController.enabled.value
    return remember(haptic, enabled) {
        { type: DsHapticType ->
            if (DsHapticController.enabled.value) {
                haptic.performHapticFeedback(type.toPlatformType())
            }
        }
    }
}

fun DsHapticType.toPlatformType(): HapticFeedbackType = when (this) {
    DsHapticType.Confirm -> HapticFeedbackType.LongPress
    DsHapticType.VirtualKey -> HapticFeedbackType.VirtualKey
    DsHapticType.TextHandleMove -> HapticFeedbackType.TextHandleMove
    DsHapticType.LongPress -> HapticFeedbackType.LongPress
    DsHapticType.SegmentTick -> HapticFeedbackType.SegmentTick
    DsHapticType.GestureEnd -> HapticFeedbackType.GestureEnd
    DsHapticType.ConfirmDeletion -> HapticFeedbackType.Reject
}

/** Names the slider rows use for their step and release feedback. */
object DsHaptic {
    val Tick = DsHapticType.SegmentTick
    val Release = DsHapticType.GestureEnd
}
