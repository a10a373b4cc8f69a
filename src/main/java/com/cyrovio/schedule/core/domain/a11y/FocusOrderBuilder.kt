package com.cyrovio.schedule.core.domain.a11y

/** 构造焦点拓扑。 */
class FocusOrderBuilder {

    private val order = FocusOrder()

    /**
     * 加入一个组。
     *
     * @param id 组标识
     * @param role 角色
     * @param order 视觉顺序（0 起）
     * @param trapped 是否形成循环陷阱
     * @param block 内部构造 items
     */
    fun group(
        id: String,
        role: FocusRole,
        order: Int,
        trapped: Boolean = false,
        label: String = "",
        block: FocusGroupBuilder.() -> Unit = {},
    ): FocusOrderBuilder {
        val groupBuilder = FocusGroupBuilder()
        groupBuilder.block()
        // Reusing an id replaces the earlier group but keeps its original position.
        this.order.group(
            FocusGroup(
                id = id,
                role = role,
                order = order,
                items = groupBuilder.items,
                trapped = trapped,
                label = label,
            ),
        )
        return this
    }

    /**
     * Returns the same instance each time, so later group calls change a FocusOrder that was
     * already returned.
     */
    fun build(): FocusOrder = order
}
