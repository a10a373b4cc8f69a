/*
 * Widget provider that extends AwBaseProvider and selects the TODAY_LARGE variant.
 */
package com.cyrovio.schedule.compose.widget

/** 今日课程小部件。 */
class AwTodayCoursesProvider : AwBaseProvider() {
    override val variant = AwVariant.TODAY_LARGE
}
