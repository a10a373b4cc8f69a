/*
 * Wraps an OrientationSettingsState as a one-argument Boolean callback: invoking it passes the
 * value straight to that state's setShowHints.
 */
package com.cyrovio.schedule.compose.adaptive

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrientationBehaviorShowHints(receiver: OrientationSettingsState) :
    FunctionReferenceImpl(
        1,
        receiver,
        OrientationSettingsState::class.java,
        "setShowHints",
        "setShowHints(Z)V",
        0
    ), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        (this.receiver as OrientationSettingsState).setShowHints(p1)
    }
}
