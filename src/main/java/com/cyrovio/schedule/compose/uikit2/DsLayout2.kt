/*
 * Compose layout helpers that adapt a screen to its width, a fold hinge and a density policy. The
 * width in dp from the current configuration chooses between a two-pane and a single-pane layout,
 * and it sets the column count of an adaptive lazy grid. Statistics are split into fixed-width
 * rows of cards. Each card is styled by the shared surface-card modifier. Results derived from the
 * width are remembered and keyed on that width, so they are recomputed only when it changes.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.DensityPolicy
import com.cyrovio.schedule.core.domain.a11y.TypeRole

/**
 * 按当前屏幕宽度（dp）计算 [DsWindowSize]。
 */
@Composable
fun rememberDsWindowSize(): DsWindowSize {
  val configuration = LocalConfiguration.current
  // The key is only screenWidthDp, so a change in height or any other configuration value reuses
  // the cached size.
  return remember(configuration.screenWidthDp) {
    DsWindowSize.fromWidth(configuration.screenWidthDp.toFloat())
  }
}

/**
 * 基于 [DsWindowSize] 的双栏布局（宽屏列表详情并排 / 窄屏堆叠或仅列表）。
 */
@Composable
fun DsTwoPane(
  list: @Composable () -> Unit,
  detail: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  listWidth: Dp = 360.dp,
  showDetailBelowOnCompact: Boolean = false,
) {
  val ws = rememberDsWindowSize()
  // When two panes are supported, list and detail are both composed, side by side.
  if (ws.supportsTwoPane) {
    Row(
      modifier = modifier.fillMaxSize(),
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The list pane is capped at listWidth (360dp by default) but can be narrower. The weighted
      // detail pane then takes all the remaining width.
      Box(
        modifier = Modifier
          .widthIn(max = listWidth)
          .fillMaxHeight(),
        contentAlignment = Alignment.TopStart,
      ) { list() }
      Box(
        modifier = Modifier
          .fillMaxHeight()
          .weight(1f),
        contentAlignment = Alignment.TopStart,
      ) { detail() }
    }
  } else {
    // With the flag set, list and detail are stacked with equal weight, so each gets half the
    // height. Otherwise only the list is shown and detail is never composed.
    if (showDetailBelowOnCompact) {
      Column(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { list() }
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { detail() }
      }
    } else {
      Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { list() }
    }
  }
}

/**
 * 折叠屏：需要避让铰链时，将内容限制在铰链左侧，并在其后放置与铰链等宽的占位。
 */
@Composable
fun DsFoldAware(
  modifier: Modifier = Modifier,
  foldInfo: DsFoldInfo = DsFoldInfo.None,
  content: @Composable () -> Unit,
) {
  // The hinge is used only when the fold info asks for it to be avoided. Otherwise the content is
  // placed with the caller's modifier unchanged.
  val h = if (foldInfo.shouldAvoid) foldInfo.hinge else null
  if (h == null) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) { content() }
    return
  }
  val density = LocalDensity.current
  // The hinge bounds are in pixels and are converted to dp with the current density. The hinge
  // width is right minus left, so a hinge from 1000px to 1042px at density 2.0 is 21dp wide.
  val hingeW = with(density) { (h.right - h.left).toDp() }
  val leftW = with(density) { h.left.toDp() }
  Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    // The content width stops at the hinge's left edge and is clamped to 0dp, so a negative left
    // coordinate cannot give a negative width.
    Box(modifier = Modifier.width(maxOf(leftW, 0.dp))) { content() }
    Spacer(Modifier.width(hingeW))
  }
}

/**
 * 自适应 [LazyVerticalGrid]；列数由 [DensityPolicy.columnCount] 决定。
 */
@Composable
fun DsAdaptiveGrid(
  modifier: Modifier = Modifier,
  minColumnWidth: Dp = 160.dp,
  maxColumns: Int = 6,
  contentPadding: PaddingValues = PaddingValues(DsSpace.lg),
  verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(DsSpace.md),
  horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(DsSpace.md),
  header: (@Composable () -> Unit)? = null,
  itemCount: Int = 0,
  itemContent: @Composable (index: Int) -> Unit,
) {
  val cfg = LocalConfiguration.current
  // The column count is recomputed only when the screen width, the minimum column width or the
  // column cap changes.
  val columns = remember(cfg.screenWidthDp, minColumnWidth, maxColumns) {
    DensityPolicy.columnCount(
      cfg.screenWidthDp.toFloat(),
      minColumnWidth.value,
      maxColumns,
    )
  }
  LazyVerticalGrid(
    columns = GridCells.Fixed(columns),
    modifier = modifier.fillMaxWidth(),
    contentPadding = contentPadding,
    verticalArrangement = verticalArrangement,
    horizontalArrangement = horizontalArrangement,
  ) {
    // A header spans maxLineSpan, so it fills a whole row of its own above the first item.
    header?.let { h ->
      item(span = { GridItemSpan(maxLineSpan) }) {
        h()
      }
    }
    // Each key is the item's index, so the grid tracks items by position and not by content.
    items(
      count = itemCount,
      key = { index -> index }
    ) { index -> itemContent(index) }
  }
}

/**
 * 统一页面脚手架（仅内容区 + 内边距）。
 */
@Composable
fun DsPageScaffold2(
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = PaddingValues(horizontal = DsSpace.xl, vertical = DsSpace.lg),
  content: @Composable ColumnScope.() -> Unit,
) {
  Column(
    modifier = modifier
      .fillMaxSize()
      .padding(contentPadding),
    content = content,
  )
}

/**
 * Adds a full-width blank gap of the given height, which defaults to DsSpace.xxl.
 */
@Composable
fun DsSectionSpacer2(modifier: Modifier = Modifier, height: Dp = DsSpace.xxl) {
  Box(modifier.fillMaxWidth().height(height))
}

/**
 * 统计行：多列卡片，不足一行时用空白占位补齐。
 */
@Composable
fun DsStatRow2(
  modifier: Modifier = Modifier,
  stats: List<DsStatItem>,
  columns: Int = 2,
) {
  Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DsSpace.sm)) {
    // chunked splits the stats into rows of at most `columns` items. For example, 5 stats with 2
    // columns give rows of 2, 2 and 1. chunked throws if columns is zero or negative.
    val chunks = stats.chunked(columns)
    chunks.forEach { row ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DsSpace.sm),
        verticalAlignment = Alignment.Top,
      ) {
        // Each card has weight 1f. In a short last row, the blank weighted boxes keep the same
        // share, so a single card in 2 columns stays at half width instead of stretching.
        row.forEach { item ->
          Box(modifier = Modifier.weight(1f)) {
            DsStatCard2(
              label = item.label,
              value = item.value,
              modifier = Modifier.fillMaxWidth(),
              hint = item.hint,
            )
          }
        }
        (columns - row.size).takeIf { it > 0 }?.let { pad ->
          repeat(pad) { Box(modifier = Modifier.weight(1f)) }
        }
      }
    }
  }
}

@Composable
fun DsStatCard2(
  label: String,
  value: String,
  modifier: Modifier = Modifier,
  hint: String? = null,
) {
  // The padding comes after the card modifier, so it sits inside the background and border.
  // Merging the descendants exposes label and value as one Status node to accessibility services.
  Column(
    modifier = modifier
      .dsSurfaceCard()
      .padding(DsSpace.md)
      .dsA11y(role = A11yRole.Status, label = label, value = value, mergeDescendants = true),
    verticalArrangement = Arrangement.spacedBy(DsSpace.xxs),
  ) {
    DsText2(
      text = label,
      role = TypeRole.Label,
      maxLines = 1,
    )
    DsText2(
      text = value,
      role = TypeRole.Numeric,
      maxLines = 1,
    )
    // The hint row is omitted when the hint is null or empty.
    if (!hint.isNullOrEmpty()) {
      DsText2(
        text = hint,
        role = TypeRole.Caption,
        maxLines = 2,
      )
    }
  }
}

/**
 * 卡片表面：裁剪圆角 + 背景色 + Hairline 描边（描边色取自 [DsElevation]，无阴影）。
 */
@Composable
fun Modifier.dsSurfaceCard(
  color: Color = DsColor.bgCard,
  shape: Shape = DsShapes.card,
): Modifier {
  // Clipping comes first so the background stays inside the shape. The border is drawn with the
  // same shape and a hairline width.
  return this
    .clip(shape)
    .background(color)
    .border(DsTokens2.Hairline, DsElevation.glassBorderColor(false), shape)
}

/**
 * 列表分段头：以 [key] 作为 LazyList 项的 key。
 */
fun LazyListScope.dsSectionHeader(
  key: String,
  content: @Composable () -> Unit,
) {
  // The key must be unique within the lazy list, because a duplicate key makes the lazy list
  // throw.
  item(key = key) {
    content()
  }
}
