package com.cyrovio.schedule.compose.life2

// Default content type for lazy list items: none.
object ClinicItemsNullType5 : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item, even null, gets null.
     */
    override fun invoke(value: Any?): Nothing? = null
}
