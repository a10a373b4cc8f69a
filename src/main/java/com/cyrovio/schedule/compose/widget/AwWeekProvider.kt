/*
 * Ties AwBaseProvider to the WEEK variant through a getter that returns a constant.
 */
package com.cyrovio.schedule.compose.widget

class AwWeekProvider : AwBaseProvider() {
    override val variant: AwVariant
        get() = AwVariant.WEEK
}
