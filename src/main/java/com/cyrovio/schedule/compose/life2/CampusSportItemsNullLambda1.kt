package com.cyrovio.schedule.compose.life2

/**
 * Ignores its argument and returns null for every item passed in.
 */
private object CampusSportItemsNullLambda1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
