/*
 * Holds the user's orientation preference, the auto-rotate switch and an optional timed temporary
 * lock, and injects them into OrientationPolicy.resolve. onWindowSize should run before
 * toggleTemporaryLock so the lock captures the current orientation; otherwise it uses Portrait.
 * The temporary lock expires lazily: hasActiveTemporaryLock clears it once nowMillis reaches the
 * deadline. Assigning preference clears it at once.
 */
package com.cyrovio.schedule.core.domain.adaptive

class OrientationLockController(
    initialPreference: OrientationPreference = OrientationPreference.FollowSystem,
    initialAutoRotate: Boolean = true,
) {
    var preference: OrientationPreference = initialPreference
        set(value) {
            field = value
            // Any assignment, even of the same value, drops the temporary lock.
            clearTemporary()
        }

    var autoRotateEnabled: Boolean = initialAutoRotate
        private set
    var temporaryLock: ScreenOrientation? = null
        private set
    var temporaryUntilMillis: Long = 0L
        private set

    /** 记录上一次 onWindowSize 观察到的方向，用于"按当前方向锁定"。 */
    var lastOrientation: WindowOrientation = WindowOrientation.Portrait
        private set

    fun setAutoRotate(enabled: Boolean) {
        autoRotateEnabled = enabled
    }

    /** 切换临时锁定（默认 30 分钟）。 */
    fun toggleTemporaryLock(nowMillis: Long, durationMillis: Long = 30 * 60_000L) {
        if (temporaryLock != null) {
            clearTemporary()
            return
        }
        // 当前方向为 Square 时用 Unspecified 锁定，不针对任何方向。
        val pending = when (lastOrientation) {
            WindowOrientation.Landscape -> ScreenOrientation.Landscape
            WindowOrientation.Portrait -> ScreenOrientation.Portrait
            WindowOrientation.Square -> ScreenOrientation.Unspecified
        }
        temporaryLock = pending
        // Negative durations clamp to zero, so the lock expires at nowMillis itself. For example,
        // nowMillis 1000 with the default 30 minutes gives a deadline of 1801000.
        temporaryUntilMillis = nowMillis + durationMillis.coerceAtLeast(0L)
    }

    fun clearTemporary() {
        temporaryLock = null
        temporaryUntilMillis = 0L
    }

    fun hasActiveTemporaryLock(nowMillis: Long): Boolean {
        val lock = temporaryLock ?: return false
        if (nowMillis >= temporaryUntilMillis) {
            clearTemporary()
            return false
        }
        // An Unspecified lock, taken while the window is Square, stays stored until expiry but
        // never counts as active. It therefore neither overrides the preference nor changes
        // resolve.
        return lock != ScreenOrientation.Unspecified
    }

    /** 剩余临时锁定毫秒数；非临时锁定返回 0。 */
    fun remainingMillis(nowMillis: Long): Long =
        if (temporaryLock == null) 0L
        else (temporaryUntilMillis - nowMillis).coerceAtLeast(0L)

    fun effectivePreference(nowMillis: Long): OrientationPreference {
        if (!hasActiveTemporaryLock(nowMillis)) return preference
        return when (temporaryLock) {
            ScreenOrientation.Portrait -> OrientationPreference.Portrait
            ScreenOrientation.Landscape -> OrientationPreference.Landscape
            else -> preference
        }
    }

    fun onWindowSize(widthDp: Float, heightDp: Float) {
        lastOrientation = WindowOrientation.fromSize(widthDp, heightDp)
    }

    /** 透传到纯 OrientationPolicy.resolve()，注入当前有效偏好与自动旋转开关。 */
    fun resolve(request: OrientationRequest, nowMillis: Long): OrientationDecision {
        val effective = request.copy(
            preference = effectivePreference(nowMillis),
            autoRotateEnabled = autoRotateEnabled,
        )
        val resolved = OrientationPolicy.resolve(effective)
        // The reason and explanation are replaced only after the policy has resolved with the
        // locked preference. Minutes round down, so 90 seconds left shows 1 and 59 seconds shows
        // 0.
        if (hasActiveTemporaryLock(nowMillis)) {
            val mins = remainingMillis(nowMillis) / 60000
            return resolved.copy(
                lockActive = true,
                reason = OrientationReason.TemporaryLock,
                explanation = "临时锁定 ${temporaryLock?.label}，剩余 $mins 分钟。",
            )
        }
        return resolved
    }

    fun statusText(nowMillis: Long): String = buildString {
        append("偏好：").append(preference.label)
        append(" · 自动旋转：").append(if (autoRotateEnabled) "开" else "关")
        if (hasActiveTemporaryLock(nowMillis)) {
            append(" · 临时锁定 ")
            append(temporaryLock?.label)
            append("（剩余 ")
            // Unlike resolve, the status text shows at least 1 minute while the lock is active.
            append((remainingMillis(nowMillis) / 60000).coerceAtLeast(1))
            append(" 分钟）")
        }
    }
}
