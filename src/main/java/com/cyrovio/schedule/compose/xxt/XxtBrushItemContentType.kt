package com.cyrovio.schedule.compose.xxt

/** brush 课程列表 items 的 contentType 工厂。 */
internal class XxtBrushItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; the factory may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
