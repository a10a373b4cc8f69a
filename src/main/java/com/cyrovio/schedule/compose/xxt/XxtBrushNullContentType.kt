package com.cyrovio.schedule.compose.xxt

/** items 默认的 contentType 工厂（始终返回 null）。 */
internal object XxtBrushNullContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means every item gets the same null content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
