/*
 * Ties AwBaseProvider to the TODAY_TOMORROW variant through a getter that returns a constant.
 */
package com.cyrovio.schedule.compose.widget

class AwTodayTomorrowProvider : AwBaseProvider() {
    override val variant: AwVariant
        get() = AwVariant.TODAY_TOMORROW
}
