package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

/**
 * 应用级主题状态中心（纯状态，无业务）。
 *
 * - `mode`：用户选择的明暗模式。
 * - `primaryOverride`：全局主色覆盖，为 null 时不覆盖。
 */
object AppThemeController {
    /**
     * Held as Compose state so composables that read it recompose when it changes. Defaults to
     * following the system.
     */
    val mode = mutableStateOf(DsThemeMode.FollowSystem)
    /**
     * A null value means the theme's own primary colour is kept.
     */
    val primaryOverride = mutableStateOf<Color?>(null)

    /** 解析 [DsThemeMode] 与系统暗色状态 → 实际是否使用暗色。 */
    fun resolveDark(mode: DsThemeMode, systemDark: Boolean): Boolean = when (mode) {
        DsThemeMode.Light -> false
        DsThemeMode.Dark -> true
        DsThemeMode.FollowSystem -> systemDark
    }

    /** Map string mode ("light"/"dark") to typed enum; anything else follows the system. */
    fun modeOf(raw: String?): DsThemeMode = when (raw) {
        "light" -> DsThemeMode.Light
        "dark" -> DsThemeMode.Dark
        else -> DsThemeMode.FollowSystem
    }
}
