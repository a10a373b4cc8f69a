/*
 * Holds the user's orientation settings as Compose snapshot state and turns them into an
 * OrientationDecision. A temporary lock overrides the stored preference until lockUntilMillis.
 * Every time-dependent query takes nowMillis from the caller instead of reading a clock, so a lock
 * lapses only when callers pass a later time. decision hands the effective preference and the
 * auto-rotate flag to OrientationPolicy.resolve, then relabels the result while a lock is active.
 */
package com.cyrovio.schedule.compose.adaptive

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.cyrovio.schedule.core.domain.adaptive.DeviceClass
import com.cyrovio.schedule.core.domain.adaptive.OrientationContent
import com.cyrovio.schedule.core.domain.adaptive.OrientationDecision
import com.cyrovio.schedule.core.domain.adaptive.OrientationPolicy
import com.cyrovio.schedule.core.domain.adaptive.OrientationPreference
import com.cyrovio.schedule.core.domain.adaptive.OrientationReason
import com.cyrovio.schedule.core.domain.adaptive.OrientationRequest
import com.cyrovio.schedule.core.domain.adaptive.ScreenOrientation
import com.cyrovio.schedule.core.domain.adaptive.WindowOrientation
import com.cyrovio.schedule.core.domain.adaptive.WindowSizeClass2

class OrientationSettingsState(
    initialPreference: OrientationPreference = OrientationPreference.FollowSystem,
    initialAutoRotate: Boolean = true,
    initialHints: Boolean = true,
    initialTemporaryLock: ScreenOrientation? = null,
    initialLockUntilMillis: Long = 0L
) {
    var preference by mutableStateOf(initialPreference)
        private set
    var autoRotateEnabled by mutableStateOf(initialAutoRotate)
        private set
    var showRotationHints by mutableStateOf(initialHints)
        private set
    var temporaryLock by mutableStateOf(initialTemporaryLock)
        private set
    /**
     * A negative starting deadline is clamped to 0.
     */
    var lockUntilMillis by mutableStateOf(initialLockUntilMillis.coerceAtLeast(0L))
        private set

    fun updatePreference(value: OrientationPreference) {
        preference = value
        // Choosing a new preference drops any temporary lock, so the new choice takes effect at
        // once.
        clearTemporaryLock()
    }

    fun setAutoRotate(enabled: Boolean) {
        autoRotateEnabled = enabled
    }

    fun setShowHints(enabled: Boolean) {
        showRotationHints = enabled
    }

    fun hasTemporaryLock(nowMillis: Long): Boolean =
        temporaryLock != null && temporaryLock != ScreenOrientation.Unspecified && nowMillis < lockUntilMillis

    fun effectivePreference(nowMillis: Long): OrientationPreference =
        if (!hasTemporaryLock(nowMillis)) preference else when (temporaryLock) {
            ScreenOrientation.Portrait -> OrientationPreference.Portrait
            ScreenOrientation.Landscape -> OrientationPreference.Landscape
            else -> preference
        }

    fun remainingMinutes(nowMillis: Long): Long =
        ((lockUntilMillis - nowMillis).coerceAtLeast(0L) + 59_999L) / 60_000L

    fun toggleTemporaryLock(
        orientation: WindowOrientation,
        nowMillis: Long,
        durationMillis: Long = 30L * 60L * 1000L
    ) {
        // Works as a toggle: an active lock is released instead of being replaced by a new one.
        if (hasTemporaryLock(nowMillis)) {
            clearTemporaryLock()
            return
        }
        temporaryLock = when (orientation) {
            WindowOrientation.Portrait -> ScreenOrientation.Portrait
            WindowOrientation.Landscape -> ScreenOrientation.Landscape
            // A square window stores Unspecified, which hasTemporaryLock rejects, so that lock
            // never becomes active.
            WindowOrientation.Square -> ScreenOrientation.Unspecified
        }
        // With the 30-minute default and nowMillis = 0, the lock runs until 1,800,000; a negative
        // duration becomes 0, so the lock expires immediately.
        lockUntilMillis = nowMillis + durationMillis.coerceAtLeast(0L)
    }

    fun clearTemporaryLock() {
        temporaryLock = null
        lockUntilMillis = 0L
    }

    fun decision(
        window: WindowSizeClass2,
        content: OrientationContent,
        nowMillis: Long,
        deviceClass: DeviceClass = DeviceClass.from(window)
    ): OrientationDecision {
        val effective = effectivePreference(nowMillis)
        val base = OrientationPolicy.resolve(
            OrientationRequest(
                window = window,
                preference = effective,
                content = content,
                deviceClass = deviceClass,
                autoRotateEnabled = autoRotateEnabled
            )
        )
        // With no active lock the policy result is returned as is; otherwise only the reason, the
        // explanation and lockActive change. The explanation names the locked orientation, the
        // minutes left and the preference that returns afterwards.
        if (!hasTemporaryLock(nowMillis)) return base
        return base.copy(
            reason = OrientationReason.TemporaryLock,
            explanation = "临时锁定 ${temporaryLock?.label}，剩余 ${remainingMinutes(nowMillis)} 分钟；到点自动恢复${preference.label}。",
            lockActive = true
        )
    }
}
