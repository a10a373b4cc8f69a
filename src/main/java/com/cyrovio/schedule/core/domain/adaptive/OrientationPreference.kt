/*
 * Lists the user's orientation choices with their display texts; only the two fixed choices force
 * a screen orientation.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class OrientationPreference(val label: String, val description: String) {
    FollowSystem("跟随系统", "由系统旋转锁与传感器决定"),
    Portrait("竖屏", "始终竖屏，适合单手与课表列表"),
    Landscape("横屏", "始终横屏，适合周课表与视频");

    fun forcedOrientation(): ScreenOrientation? = when (this) {
        FollowSystem -> null
        Portrait -> ScreenOrientation.Portrait
        Landscape -> ScreenOrientation.Landscape
    }

    companion object {
        /**
         * Matches names case-insensitively, so "portrait" gives Portrait; null or unknown text
         * falls back to FollowSystem.
         */
        fun fromName(raw: String?): OrientationPreference =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: FollowSystem
    }
}
