/*
 * Widget provider that extends AwBaseProvider and selects the TODAY_SQUARE variant.
 */
package com.cyrovio.schedule.compose.widget

/** 今日小部件（方形）。 */
class AwTodaySquareProvider : AwBaseProvider() {
    override val variant = AwVariant.TODAY_SQUARE
}
