/*
 * Builds a scrollable catalog of the design system: a fixed list of sections, each with entries
 * whose sample content is drawn twice side by side, once under a light palette and once under a
 * dark one. DsPreviewScreen puts a header first and then one lazy item per section. Each entry
 * becomes a card through DsPreviewEntryCard, which calls the same content lambda inside two
 * DsPreviewSurface cells. Each cell rebuilds the palette for its own flag and provides it through
 * LocalDsPalette. The sample bodies come from DsPreviewSamples through thin private wrappers at
 * the end, and a half-height sheet preview is shown while a local boolean state is true.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.LocalDsPalette
import com.cyrovio.schedule.compose.uikit.dsBuildPalette
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.TypeRole

/**
 * uikit2 设计系统预览目录。
 *
 * 一改 uikit2 里的任何 token / 组件，这里立刻能看见。
 *
 * 浅色深色并排渲染（见 [DsPreviewSurface]），不用 LocalConfiguration 切全屏。
 */

@Composable
fun DsPreviewScreen(modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    // The section list has no remember keys, so it is built once while the screen stays in
    // composition, and recomposition does not rebuild the entry lambdas.
    val sections = remember { dsPreviewSections() }
    // This flag alone decides whether the sheet preview is composed; both ways of closing the
    // sheet reset it to false.
    val sheetState = remember { mutableStateOf(false) }
    LazyColumn(
      modifier = modifier
        .fillMaxSize()
        .background(DsColor.bgPage),
      state = rememberLazyListState(),
      contentPadding = PaddingValues(DsSpace.lg),
      verticalArrangement = Arrangement.spacedBy(DsSpace.lg),
    ) {
      // Item keys are the header plus "section-" joined with each section id, so section ids must
      // stay unique, since LazyColumn does not accept duplicate keys.
      item(key = "header") { DsPreviewHeader(onBack) }
      sections.forEach { section ->
        item(key = "section-${section.id}") {
          // The title, the optional note and all entry cards sit in one lazy item, so a section is
          // composed and scrolled as a single unit.
          Column(verticalArrangement = Arrangement.spacedBy(DsSpace.sm)) {
            DsSectionTitle2(section.title, Modifier.padding(horizontal = DsSpace.xs))
            // An empty note adds no Text child at all, so spacedBy puts no extra sm gap under the
            // title.
            if (section.note.isNotEmpty()) {
              DsText2(
                text = section.note,
                role = TypeRole.Caption,
                maxLines = 3,
                color = DsColor.textHelper,
                modifier = Modifier.padding(horizontal = DsSpace.xs),
              )
            }
            // Cards follow in list order, and each card draws its entry in both themes.
            section.entries.forEach { entry -> DsPreviewEntryCard(entry) }
          }
        }
      }
    }

    // The sheet is only in the tree while the flag is true, so the visible argument is always true
    // whenever it is passed.
    if (sheetState.value) {
      DsSheet2(
        visible = sheetState.value,
        onDismissRequest = { sheetState.value = false },
        title = "预览抽屉",
        detent = DsSheetDetent.Half,
      ) {
        DsText2(
          text = "这是第二层抽屉组件的预览：半开档位、拖拽把手、下滑关闭。",
          role = TypeRole.Body,
          maxLines = 4,
        )
        Spacer(Modifier.height(DsSpace.md))
        // Cancel and confirm both just clear the flag, because the preview has nothing to commit.
        DsSheetActions2(onCancel = { sheetState.value = false }, onConfirm = { sheetState.value = false })
      }
    }
}


@Composable
private fun DsPreviewHeader(onBack: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(DsSpace.xs)) {
      Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The back button and its spacer appear only when a callback is given; without one, the
        // title starts at the left edge of the row.
        if (onBack != null) {
          DsIconButton(
            label = "返回",
            onClick = onBack,
            iconSize = 14.dp,
          ) {
            DsBackChevron()
          }
          Spacer(Modifier.width(DsSpace.sm))
        }
        // The dsA11y arguments give the page title the header role and heading flag, merge its
        // descendants, and use the same label as the visible text.
        DsText2(
          text = "设计系统预览",
          role = TypeRole.PageTitle,
          modifier = Modifier.dsA11y(
            role = A11yRole.Header,
            label = "设计系统预览",
            mergeDescendants = true,
            heading = true,
          ),
        )
      }
      DsText2(
        text = "本页所有内容直接来自 uikit2 实现，改动会立刻反映在这里。",
        role = TypeRole.Label,
        maxLines = 2,
        color = DsColor.textHelper,
      )
    }
}

@Composable
private fun DsPreviewEntryCard(entry: DsPreviewEntry) {
    // The modifier order matters: clipping comes before the background so the fill follows the
    // card shape, the border reuses that shape, and padding comes last so the content sits inside
    // the border.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(DsShapes.card)
        .background(DsColor.bgCard)
        .border(DsElevation.hairline, DsElevation.glassBorderColor(), DsShapes.card)
        .padding(DsSpace.md),
      verticalArrangement = Arrangement.spacedBy(DsSpace.sm),
    ) {
      DsText2(text = entry.title, role = TypeRole.SectionTitle, maxLines = 2)
      if (entry.note.isNotEmpty()) {
        DsText2(text = entry.note, role = TypeRole.Caption, maxLines = 3, color = DsColor.textHelper)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DsSpace.sm),
        verticalAlignment = Alignment.Top,
      ) {
        // Both cells use weight 1f, so each takes half of the row width left after the sm gap. The
        // content lambda is invoked separately in each cell, so any remembered state in a sample
        // is kept on its own per theme.
        DsPreviewSurface(isDark = false, modifier = Modifier.weight(1f)) {
          entry.content()
        }
        DsPreviewSurface(isDark = true, modifier = Modifier.weight(1f)) {
          entry.content()
        }
      }
    }
}

/** 预览格：用给定的 isDark 重算 palette，并把 DS 背景色铺成一张"纸"。 */
@Composable
fun DsPreviewSurface(isDark: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The palette is keyed on isDark, so it is rebuilt only when the flag changes and not on every
    // recomposition.
    val palette = remember(isDark) { dsBuildPalette(isDark) }
    // Everything composed inside reads this palette from LocalDsPalette instead of the one
    // provided further up, and that is how a single sample shows in both themes.
    CompositionLocalProvider(LocalDsPalette provides palette) {
      // The cell background and border come straight from the local palette value, so the "paper"
      // matches isDark even where DsColor would follow the outer theme.
      Box(
        modifier = modifier
          .fillMaxWidth()
          .clip(RoundedCornerShapeCompat(DsRadius.sm))
          .background(palette.bgPage)
          .border(1.dp, palette.border, RoundedCornerShapeCompat(DsRadius.sm))
          .padding(DsSpace.sm),
        contentAlignment = Alignment.TopStart,
      ) {
        content()
      }
    }
}

/**
 * Returns a RoundedCornerShape with the same radius on every corner; clip and border both call it
 * with DsRadius.sm so the two outlines match.
 */
private fun RoundedCornerShapeCompat(radius: Dp) =
    RoundedCornerShape(radius)

/* ------------------------------------------------------------------ */
/* 预览目录：间距 · 颜色 · 圆角层级 · 字号 · 排版 · 组件 · 图表 · 无障碍 */
/* ------------------------------------------------------------------ */

private fun dsPreviewSections(): List<DsPreviewSection> = listOf(
    DsPreviewSection(
      id = "space",
      title = "间距阶梯",
      note = "以 4dp 为基本单位；20dp = 页面左右留白，12dp = 卡片内边距。",
      entries = listOf(
        DsPreviewEntry("间距", content = {
          val steps = listOf(
            "xxs" to DsSpace.xxs,
            "xs" to DsSpace.xs,
            "sm" to DsSpace.sm,
            "md" to DsSpace.md,
            "lg" to DsSpace.lg,
            "xl" to DsSpace.xl,
            "xxl" to DsSpace.xxl,
            "xxxl" to DsSpace.xxxl,
          )
          Column(verticalArrangement = Arrangement.spacedBy(DsSpace.xs)) {
            // Each pair gives the token name and its Dp value, in ascending order from xxs to
            // xxxl.
            steps.forEach { (name, size) ->
              Row(verticalAlignment = Alignment.CenterVertically) {
                // The caption shows the name followed by the Dp value's string form, so what the
                // reader sees is the actual value of the token.
                DsText2(text = "$name  $size", role = TypeRole.Caption, color = DsColor.textMuted)
                // The weighted spacer pushes the bar to the right end of the row, so all bars end
                // on the same line.
                Spacer(Modifier.weight(1f))
                // The bar width equals the spacing step and its height is fixed at xs, so bar
                // lengths compare the steps directly.
                Box(
                  modifier = Modifier
                    .height(DsSpace.xs)
                    .width(size)
                    .clip(DsShapes.sm)
                    .background(DsColor.brand),
                )
              }
            }
          }
        }),
      ),
    ),
    DsPreviewSection(
      id = "colors",
      title = "语义色",
      note = "全部来自 uikit/DsColor，深色自动翻转；下面是全部语义角色。",
      entries = listOf(
        DsPreviewEntry("语义角色", content = { DsColorSwatches() }),
      ),
    ),
    DsPreviewSection(
      id = "shape",
      title = "圆角与层级",
      note = "圆角直接引用 uikit/DsRadius；层级决定阴影与是否吞事件。",
      entries = listOf(
        DsPreviewEntry("圆角", content = { DsRadiusRow() }),
        DsPreviewEntry("阴影层级", "None / Xs / Sm / Card / Float / Sheet", content = { DsElevationRow() }),
      ),
    ),
    DsPreviewSection(
      id = "type",
      title = "字号阶梯",
      note = "core TypeScale 的每一档：字号 / 行高 / 字重 / 用途；样例句是中英混排。",
      entries = listOf(
        DsPreviewEntry("全部档位", content = { DsTypeLadder() }),
      ),
    ),
    DsPreviewSection(
      id = "text",
      title = "排版组件",
      note = "混排、截断、可展开文本、键值对、数值。",
      entries = listOf(
        DsPreviewEntry("混排", content = { DsMixedText() }),
        DsPreviewEntry("中间截断", "保住首尾信息", content = { DsMiddleTruncate() }),
        DsPreviewEntry("可展开", content = { DsExpandableText() }),
        DsPreviewEntry("键值对", content = { DsKeyValueText() }),
        DsPreviewEntry("数值", content = { DsNumber() }),
      ),
    ),
    DsPreviewSection(
      id = "components",
      title = "组件",
      note = "列表 / 分组 / 徽标 / 统计卡 / 字段 / 步进器 / 图表。",
      entries = listOf(
        DsPreviewEntry("列表项", content = { DsListItemSample() }),
        DsPreviewEntry("分组列表", content = { DsSectionListSample() }),
        DsPreviewEntry("徽标", content = { DsBadge() }),
        DsPreviewEntry("统计卡", content = { DsStatCardSample() }),
        DsPreviewEntry("输入字段", content = { DsTextFieldSample() }),
        DsPreviewEntry("选择字段", content = { DsSelectFieldSample() }),
        DsPreviewEntry("步进器", content = { DsStepperSample() }),
        DsPreviewEntry("搜索框", content = { DsSearchField() }),
      ),
    ),
    DsPreviewSection(
      id = "chart",
      title = "图表",
      note = "每个图表都带一句人话摘要，颜色不单独承载信息。",
      entries = listOf(
        DsPreviewEntry("柱状图", content = { DsSampleBarChart() }),
        DsPreviewEntry("环形图", content = { DsSampleDonutChart() }),
        DsPreviewEntry("趋势线", content = { DsSampleSparkline() }),
        DsPreviewEntry("热力图", content = { DsSampleHeatmap() }),
        DsPreviewEntry("进度条", content = { DsSampleProgress() }),
      ),
    ),
    DsPreviewSection(
      id = "a11y",
      title = "无障碍",
      note = "语义角色、状态、焦点环、命中区。",
      entries = listOf(
        DsPreviewEntry("角色与状态", "读屏会读成：开关，开 / 复选框，已勾选", content = { DsA11ySample() }),
        DsPreviewEntry("装饰性图标", "标记后读屏不会念它", content = { DsDecorativeSample() }),
        DsPreviewEntry("命中区", "16dp 的视觉撑到 48dp 的可点范围", content = { DsTapTargetSample() }),
        DsPreviewEntry("焦点组", "组内焦点连着走", content = { DsFocusGroupSample() }),
      ),
    ),
)

// The samples of the catalog above; their bodies are the lambdas of DsPreviewSamples.
private val samples get() = DsPreviewSamples

/**
 * Each wrapper has no parameters and only forwards to one member of DsPreviewSamples, giving the
 * catalog entries and the header chevron a readable name. To change a sample, edit the member it
 * forwards to.
 */
@Composable private fun DsBackChevron() = samples.`lambda$-1852308329`()
@Composable private fun DsColorSwatches() = samples.`lambda$80145726`()
@Composable private fun DsRadiusRow() = samples.`lambda$-508353248`()
@Composable private fun DsElevationRow() = samples.`lambda$-813987777`()
@Composable private fun DsTypeLadder() = samples.`lambda$-958438848`()
@Composable private fun DsMixedText() = samples.`lambda$-1546937822`()
@Composable private fun DsMiddleTruncate() = samples.`lambda$-1852572351`()
@Composable private fun DsExpandableText() = samples.`lambda$2136760416`()
@Composable private fun DsKeyValueText() = samples.`lambda$1831125887`()
@Composable private fun DsNumber() = samples.`lambda$1525491358`()
@Composable private fun DsListItemSample() = samples.`lambda$-2066230109`()
@Composable private fun DsSectionListSample() = samples.`lambda$1923102658`()
@Composable private fun DsBadge() = samples.`lambda$1617468129`()
@Composable private fun DsStatCardSample() = samples.`lambda$1311833600`()
@Composable private fun DsTextFieldSample() = samples.`lambda$1006199071`()
@Composable private fun DsSelectFieldSample() = samples.`lambda$700564542`()
@Composable private fun DsStepperSample() = samples.`lambda$394930013`()
@Composable private fun DsSearchField() = samples.`lambda$89295484`()
@Composable private fun DsSampleBarChart() = samples.`lambda$1709444900`()
@Composable private fun DsSampleDonutChart() = samples.`lambda$1403810371`()
@Composable private fun DsSampleSparkline() = samples.`lambda$1098175842`()
@Composable private fun DsSampleHeatmap() = samples.`lambda$792541313`()
@Composable private fun DsSampleProgress() = samples.`lambda$486906784`()
@Composable private fun DsA11ySample() = samples.`lambda$1190152613`()
@Composable private fun DsDecorativeSample() = samples.`lambda$884518084`()
@Composable private fun DsTapTargetSample() = samples.`lambda$578883555`()
@Composable private fun DsFocusGroupSample() = samples.`lambda$273249026`()
