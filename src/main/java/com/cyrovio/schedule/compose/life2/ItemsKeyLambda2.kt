package com.cyrovio.schedule.compose.life2

// Maps a list index to the key of the item at that position.
internal class ItemsKeyLambda2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Elements are untyped here; key receives each one as Any.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
