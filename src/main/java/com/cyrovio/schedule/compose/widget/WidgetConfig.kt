/*
 * Widget settings; by default it uses TODAY_LARGE with no selected courses, three rows, section
 * time shown and the system theme.
 */
package com.cyrovio.schedule.compose.widget

data class WidgetConfig(
    val variant: AwVariant = AwVariant.TODAY_LARGE,
    val selectedCourseIds: Set<String> = emptySet(),
    val visibleRows: Int = 3,
    val showSectionTime: Boolean = true,
    val themeMode: WidgetThemeMode = WidgetThemeMode.FollowSystem,
)
