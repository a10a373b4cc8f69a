/*
 * Draws a poster document's render onto one Compose Canvas, sized to fit its container with a
 * uniform scale. The full preview and the thumbnail both go through PosterSurface, which reads the
 * constraints, derives the scale, centres a canvas of that scaled size and hands the Android
 * canvas to PosterRasterizer. When a tap callback is given, tap points are divided by the same
 * scale and looked up in the render. The dashed safe-area overlay is drawn after the rasterizer's
 * transform is undone, so its coordinates are scaled by hand.
 */
package com.cyrovio.schedule.compose.poster

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.core.domain.poster.PosterDocument

import kotlin.math.min

/**
 * 把一份 [PosterDocument] 绘制出来。所有像素都由 [PosterRasterizer] 直接画到
 * Compose Canvas 底层的 Android Canvas 上。
 *
 * 缩放系数取控件可用宽高与 render 宽高之比中较小的一个，再经 onDraw 渲染。
 * 缩放是等比的，故版面比例与 render 完全一致。
 *
 * @param document       要显示的海报文档。
 * @param showSafeArea   是否叠加虚线标出安全内容区（缩略图不开）。
 * @param onBlockTap     非空时开启命中测试：点击时把命中的区域标签回调出去。
 *                        仍是单 Canvas，点击走手势而非子节点。
 */
@Composable
fun PosterPreviewCanvas(
    document: PosterDocument,
    modifier: Modifier = Modifier,
    showSafeArea: Boolean = false,
    onBlockTap: ((blockId: String) -> Unit)? = null,
) {
    PosterSurface(document = document, modifier = modifier, showSafeArea = showSafeArea, onBlockTap = onBlockTap)
}

/**
 * 只读小幅海报缩略图。复用同一渲染、不接受操作；尺寸由 [modifier] 决定。
 */
@Composable
fun PosterThumbnail(
    document: PosterDocument,
    modifier: Modifier = Modifier,
) {
    // Fixing the callback to null means no pointerInput modifier is attached, so the thumbnail
    // ignores taps.
    PosterSurface(document = document, modifier = modifier, showSafeArea = false, onBlockTap = null)
}

@Composable
private fun PosterSurface(
    document: PosterDocument,
    modifier: Modifier,
    showSafeArea: Boolean,
    onBlockTap: ((blockId: String) -> Unit)?,
) {
    val render = document.render
    val density = LocalDensity.current
    // Keyed on the document, so the accessibility text is rebuilt only when a different document
    // is passed in.
    val description = remember(document) {
        "${document.copy.title}，${document.layout.stats.placed} 门课程"
    }
    val primary = DsColor.primary
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(document.theme.palette.page))
            .semantics { contentDescription = description },
    ) {
        // Int.MAX_VALUE marks an unbounded dimension; without a width bound the scale is computed
        // from a width of 1 pixel.
        val availableWidth = constraints.maxWidth.takeIf { it != Int.MAX_VALUE }?.toFloat() ?: 1f
        // With no height bound the height follows the render's aspect ratio: width 540 and a
        // 1080×1920 render give 540 / 0.5625 = 960.
        val availableHeight = constraints.maxHeight.takeIf { it != Int.MAX_VALUE }?.toFloat()
            ?: (availableWidth / (render.widthPx.toFloat() / render.heightPx))
        // 等比：按 render 的长宽比把海报装进控件可用矩形，避免在不规则容器里拉伸变形。
        val scale = remember(availableWidth, availableHeight, render.widthPx, render.heightPx) {
            // Container 540×1200 and render 1080×1920 give min(0.5, 0.625) = 0.5. The lower bound
            // keeps the scale above zero, so the tap handler's division by it stays finite.
            min(availableWidth / render.widthPx, availableHeight / render.heightPx).coerceAtLeast(0.0001f)
        }
        // Both sides are kept to at least 1 pixel, so the canvas is never given a zero size.
        val drawWidth = (render.widthPx * scale).coerceAtLeast(1f)
        val drawHeight = (render.heightPx * scale).coerceAtLeast(1f)
        // Centring leaves any leftover space on one axis showing the page colour set on the outer
        // box.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            val canvasModifier = Modifier
                .size(with(density) { drawWidth.toDp() }, with(density) { drawHeight.toDp() })
                .let { base ->
                    if (onBlockTap == null) {
                        base
                    } else {
                        // The detector restarts when the render or the scale changes, so
                        // it hit-tests against the current render.
                        base.pointerInput(render, scale) {
                            detectTapGestures { tap ->
                                val region = render.hitAt(tap.x / scale, tap.y / scale)
                                if (region != null) onBlockTap(region.label)
                            }
                        }
                    }
                }
            Canvas(modifier = canvasModifier) {
                drawContext.canvas.nativeCanvas.apply {
                    // save and restore confine the scale to the rasterizer, so later draws in this
                    // block use unscaled canvas pixels.
                    save()
                    scale(scale, scale)
                    PosterRasterizer.draw(this, render)
                    restore()
                }
                if (showSafeArea) {
                    // contentBox gives render-space coordinates, so each edge is multiplied by the
                    // scale to line up with the drawn poster.
                    val content = document.spec.contentBox(document.spec.resolve())
                    drawRect(
                        color = primary,
                        topLeft = Offset(content.left * scale, content.top * scale),
                        size = Size(content.width * scale, content.height * scale),
                        style = Stroke(
                            width = 1.2f.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f),
                        ),
                    )
                }
            }
        }
    }
}

/** 供调用方取控件相对 render 的缩放。 */
fun previewScale(document: PosterDocument, widthPx: Float): Float =
    if (widthPx <= 0f) 1f else (widthPx / document.widthPx).coerceIn(0.01f, 4f)
