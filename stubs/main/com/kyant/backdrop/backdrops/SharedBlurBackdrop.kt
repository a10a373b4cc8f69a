/*
 * Stands in for com.kyant.backdrop.backdrops.SharedBlurBackdrop and the keyed
 * Modifier.layerBackdrop(backdrop, key) of the io.github.kyant0:backdrop releases after 1.0.0,
 * which Maven Central does not serve (only 1.0.0 is there). Built on backdrop 1.0.0's Backdrop and
 * LayerBackdrop and on Compose graphics layers.
 */
package com.kyant.backdrop.backdrops

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.Backdrop

/**
 * A backdrop that blurs its [source] once, into a layer of its own, so that many glass surfaces
 * can sample the same pre-blurred picture instead of each blurring the page again.
 *
 * Place [preRenderModifier] on a full-size box laid over the source layer: each time it draws it
 * re-records the source through a blur into the shared layer (it draws nothing on screen itself).
 * Surfaces then draw this backdrop like any other. [release] frees the layer.
 */
@Stable
class SharedBlurBackdrop(private val source: Backdrop) : Backdrop {

    override val isCoordinatesDependent: Boolean = true

    private var layer: GraphicsLayer? = null
    private var graphicsContext: GraphicsContext? = null
    private var layerCoordinates: LayoutCoordinates? by mutableStateOf(null)
    private var released = false

    /** Blurs the source by [blurRadiusPx] into the shared layer; a new [key] records it again. */
    fun preRenderModifier(blurRadiusPx: Float, key: Any? = null): Modifier =
        Modifier.then(PreRenderElement(this, blurRadiusPx, key))

    /** Frees the shared layer; the backdrop draws nothing afterwards. */
    fun release() {
        released = true
        val l = layer
        layer = null
        layerCoordinates = null
        if (l != null) graphicsContext?.releaseGraphicsLayer(l)
    }

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?
    ) {
        val l = layer ?: return
        val own = layerCoordinates ?: return
        val target = coordinates ?: return
        val offset = runCatching { own.localPositionOf(target) }
            .getOrElse { target.positionInWindow() - own.positionInWindow() }
        translate(-offset.x, -offset.y) { drawLayer(l) }
    }

    internal fun record(scope: ContentDrawScope, node: PreRenderNode) {
        if (released) return
        val coords = node.coordinates ?: return
        val ctx = node.requireGraphicsContext()
        val l = layer ?: ctx.createGraphicsLayer().also { layer = it; graphicsContext = ctx }
        val radius = node.blurRadiusPx
        l.renderEffect = if (radius > 0f) BlurEffect(radius, radius, TileMode.Clamp) else null
        with(scope) {
            l.record {
                val recording = this
                with(source) { recording.drawBackdrop(recording, coords, null) }
            }
        }
        layerCoordinates = coords
    }

    private class PreRenderElement(
        val backdrop: SharedBlurBackdrop,
        val blurRadiusPx: Float,
        val key: Any?,
    ) : ModifierNodeElement<PreRenderNode>() {
        override fun create() = PreRenderNode(backdrop, blurRadiusPx)
        override fun update(node: PreRenderNode) {
            node.backdrop = backdrop
            node.blurRadiusPx = blurRadiusPx
            node.invalidateDraw()
        }
        override fun equals(other: Any?): Boolean =
            other is PreRenderElement && other.backdrop === backdrop &&
                other.blurRadiusPx == blurRadiusPx && other.key == key
        override fun hashCode(): Int = (backdrop.hashCode() * 31 + blurRadiusPx.hashCode()) * 31 + key.hashCode()
    }

    internal class PreRenderNode(
        var backdrop: SharedBlurBackdrop,
        var blurRadiusPx: Float,
    ) : DrawModifierNode, GlobalPositionAwareModifierNode, Modifier.Node() {
        var coordinates: LayoutCoordinates? = null

        override fun ContentDrawScope.draw() {
            backdrop.record(this, this@PreRenderNode)
            drawContent()
        }

        override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
            if (coordinates.isAttached) {
                this.coordinates = coordinates
                invalidateDraw()
            }
        }

        override fun onDetach() {
            coordinates = null
        }
    }
}

/**
 * [layerBackdrop] whose recorded layer is drawn again whenever [key] changes (a new wallpaper,
 * opacity or blur), not only when the content itself invalidates.
 */
fun Modifier.layerBackdrop(backdrop: LayerBackdrop, key: Any?): Modifier =
    this.then(RedrawOnKeyElement(key)).layerBackdrop(backdrop)

private class RedrawOnKeyElement(val key: Any?) : ModifierNodeElement<RedrawOnKeyNode>() {
    override fun create() = RedrawOnKeyNode()
    override fun update(node: RedrawOnKeyNode) = node.invalidateDraw()
    override fun equals(other: Any?) = other is RedrawOnKeyElement && other.key == key
    override fun hashCode() = key.hashCode()
}

private class RedrawOnKeyNode : DrawModifierNode, Modifier.Node() {
    override fun ContentDrawScope.draw() = drawContent()
}
