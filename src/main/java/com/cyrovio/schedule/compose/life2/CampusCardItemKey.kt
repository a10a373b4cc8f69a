package com.cyrovio.schedule.compose.life2

// Maps a lazy list index to the key of the item at that index.
class CampusCardItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Keys must be unique across items; lazy lists reject duplicate keys.
     */
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
