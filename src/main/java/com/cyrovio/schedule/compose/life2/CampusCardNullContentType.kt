package com.cyrovio.schedule.compose.life2

// Default content type for lazy list items: every item has none.
class CampusCardNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = CampusCardNullContentType()
    }
}
