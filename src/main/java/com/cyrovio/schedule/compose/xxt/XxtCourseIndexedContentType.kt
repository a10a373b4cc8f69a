package com.cyrovio.schedule.compose.xxt

/** 课程列表 itemsIndexed 的 contentType 工厂（返回 null）。 */
internal class XxtCourseIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so that an out-of-range index still throws; its value is
        // discarded.
        items[index]
        return null
    }
}
