/*
 * Collects focus items in call order; each item call returns the same builder for chaining.
 */
package com.cyrovio.schedule.core.domain.a11y

/** 构造单个焦点组。 */
class FocusGroupBuilder {

    internal val items: ArrayList<FocusItem> = ArrayList()

    /** 把一个可聚焦控件加入该组。 */
    fun item(id: String, label: String = ""): FocusGroupBuilder {
        items += FocusItem(id = id, label = label)
        return this
    }
}
