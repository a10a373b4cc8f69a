@file:JvmName("FocusOrderKt")

package com.cyrovio.schedule.core.domain.a11y

/** DSL 顶层入口。 */
fun focusOrder(block: FocusOrderBuilder.() -> Unit): FocusOrder =
    FocusOrderBuilder().apply(block).build()
