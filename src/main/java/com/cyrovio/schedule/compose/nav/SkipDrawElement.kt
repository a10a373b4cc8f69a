package com.cyrovio.schedule.compose.nav

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * 跳过绘制：[paused] 为 true 时整层不画（仍参与测量与布局），
 * 供 AppNavHost 把被完全盖住的下层页面停画。[paused] 在绘制阶段读取，变化时只重绘不重组。
 */
internal class SkipDrawElement(private val paused: () -> Boolean) : ModifierNodeElement<SkipDrawNode>() {
    override fun create(): SkipDrawNode = SkipDrawNode(paused)

    override fun update(node: SkipDrawNode) {
        node.paused = paused
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "navSkipDraw"
    }

    override fun equals(other: Any?): Boolean = other is SkipDrawElement && other.paused === paused

    override fun hashCode(): Int = System.identityHashCode(paused)
}

internal class SkipDrawNode(var paused: () -> Boolean) : Modifier.Node(), DrawModifierNode {
    override fun ContentDrawScope.draw() {
        if (!paused()) drawContent()
    }
}
