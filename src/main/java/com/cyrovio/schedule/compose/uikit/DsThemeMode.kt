package com.cyrovio.schedule.compose.uikit

/** Theme-mode choice: follow the system setting, or pin light or dark. */
enum class DsThemeMode { FollowSystem, Light, Dark }
