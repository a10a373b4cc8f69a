package com.cyrovio.schedule.compose.life2

// Menu items carry no content type.
object DiningMenuContentType: Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every menu item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
