package com.cyrovio.schedule.compose.widget

/**
 * Only the variant is chosen here; everything else is inherited from AwBaseProvider.
 */
class AwWeekProvider : AwBaseProvider() {
    override fun getVariant(): AwVariant = AwVariant.WEEK
}
