/*
 * Holds the design-system preview samples as composable lambdas, each drawing one token set or
 * component with fixed sample data. Token samples lay out colours, spacing, radii, shadows and
 * type steps directly with Compose primitives. Component samples call the Ds*2 composables with
 * literal arguments. Interactive samples keep their value in remembered state and write it back
 * through the change callback. No lambda reads another's state, so they can be composed in any
 * order or alone.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShadowLevel
import com.cyrovio.schedule.compose.uikit.dsShadow
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.A11yState
import com.cyrovio.schedule.core.domain.a11y.TruncationMode
import com.cyrovio.schedule.core.domain.a11y.TypeRole
import com.cyrovio.schedule.core.domain.a11y.TypeScale

/**
 * Each lambda is held in an object val, so it is built once when the object initialises and the
 * same instance is reused on every composition. (Named apart from the class the Compose compiler
 * generates for DsPreview.kt's own lambdas, which would otherwise clash with it.)
 */
internal object DsPreviewSamples {

    // Back chevron: two round-capped strokes scaled to the canvas width.
    val `lambda$-1852308329`: @Composable () -> Unit = {
        val color = DsColor.textTitle
        Canvas(modifier = Modifier.size(14.dp)) {
            // Both axes are scaled by the width alone because size(14.dp) makes the canvas square.
            // At a width of 28px the tip sits at (7, 14), the arms end at (21, 4.2) and (21,
            // 23.8), and the stroke is 3.92px wide.
            val w = size.width
            val tipX = 0.25f * w
            val tipY = 0.5f * w
            val endX = 0.75f * w
            val strokeWidth = 0.14f * w
            // Upper arm, drawn from the top-right end down to the tip.
            drawLine(
                color,
                Offset(endX, 0.15f * w),
                Offset(tipX, tipY),
                strokeWidth,
                cap = StrokeCap.Round,
            )
            // Lower arm. It starts at the same tip offset as the upper arm, so the two rounded
            // caps overlap into one point.
            drawLine(
                color,
                Offset(tipX, tipY),
                Offset(endX, 0.85f * w),
                strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }

    // Spacing ladder: each step as a labelled bar of its own width.
    val `lambda$599438013`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            // Each ladder entry is destructured into a label and a Dp width, and that width is
            // used unchanged as the bar length.
            for ((label, barWidth) in DsSpace.ladder) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label gets a fixed 56dp width so that every bar starts at the same x and
                    // the bar lengths can be compared by eye.
                    DsText2(label, TypeRole.Caption, Modifier.width(56.dp), 1)
                    Box(
                        modifier = Modifier.height(10.dp).width(barWidth).clip(RoundedCornerShape(3.dp)).background(DsColor.primary),
                    )
                }
            }
        }
    }

    // Semantic colour swatches, two per row.
    val `lambda$80145726`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            // chunked(2) turns the enum entries into rows of two, in declaration order.
            DsSemanticRole.entries.chunked(2).forEach { pair ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DsSpace.xs),
                ) {
                    for (role in pair) {
                        // The when has no else branch, so a new DsSemanticRole entry will not
                        // compile until it is mapped here.
                        val color = when (role) {
                            DsSemanticRole.Primary         -> DsColor.primary
                            DsSemanticRole.OnPrimary       -> DsColor.onPrimary
                            DsSemanticRole.PrimarySoft     -> DsColor.primarySoft
                            DsSemanticRole.PrimaryPress    -> DsColor.primaryPress
                            DsSemanticRole.TextTitle       -> DsColor.textTitle
                            DsSemanticRole.TextBody        -> DsColor.textBody
                            DsSemanticRole.TextHelper      -> DsColor.textHelper
                            DsSemanticRole.TextPlaceholder -> DsColor.textPlaceholder
                            // Several roles map to DsColor tokens with different names, for
                            // example Background to bgPage and Surface to bgCard.
                            DsSemanticRole.Background      -> DsColor.bgPage
                            DsSemanticRole.Surface         -> DsColor.bgCard
                            DsSemanticRole.SurfaceElevated -> DsColor.surface
                            DsSemanticRole.InputSurface    -> DsColor.inputBg
                            DsSemanticRole.Outline         -> DsColor.border
                            DsSemanticRole.Divider         -> DsColor.divider
                            DsSemanticRole.LineStrong      -> DsColor.lineStrong
                            DsSemanticRole.LineSoft        -> DsColor.lineSoft
                            DsSemanticRole.Success         -> DsColor.success
                            DsSemanticRole.SuccessSoft     -> DsColor.successSoft
                            DsSemanticRole.SuccessText     -> DsColor.successText
                            DsSemanticRole.Error           -> DsColor.error
                            DsSemanticRole.ErrorSoft       -> DsColor.errorSoft
                            DsSemanticRole.ErrorText       -> DsColor.errorText
                            DsSemanticRole.Warning         -> DsColor.warning
                            DsSemanticRole.WarningSoft     -> DsColor.warningSoft
                            DsSemanticRole.WarningText     -> DsColor.warningText
                            DsSemanticRole.Info            -> DsColor.info
                            DsSemanticRole.InfoSoft        -> DsColor.infoSoft
                            DsSemanticRole.Accent          -> DsColor.accent
                            DsSemanticRole.Scrim           -> DsColor.bgOverlay
                            DsSemanticRole.Pressed         -> DsColor.bgPress
                            // Disabled has no token of its own here. It is textHelper at 48%
                            // alpha, so it changes whenever textHelper changes.
                            DsSemanticRole.Disabled        -> DsColor.textHelper.copy(alpha = 0.48f)
                            // FocusRing shares the primary colour, so its swatch looks the same as
                            // the Primary swatch.
                            DsSemanticRole.FocusRing       -> DsColor.primary
                        }
                        // weight(1f) splits the row evenly between the two swatches, however long
                        // each role name is.
                        Row(
                            modifier = Modifier.weight(1f),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The 1dp lineStrong border keeps pale swatches such as the page
                            // background visible against the surface behind them.
                            Box(
                                modifier = Modifier.size(18.dp).clip(CircleShape).background(color).border(1.dp, DsColor.lineStrong, CircleShape),
                            )
                            Spacer(Modifier.width(DsSpace.xs))
                            // The enum name itself is the label, so renaming an entry also changes
                            // what the preview shows.
                            DsText2(role.name, TypeRole.Caption, maxLines = 1, color = DsColor.textBody)
                        }
                    }
                    // Keep a lone last swatch at half width.
                    if (pair.size == 1) {
                        // An empty weighted box takes up the missing second slot.
                        Box(
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // Corner radius tokens.
    val `lambda$-508353248`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            // The five radius tokens are shown from left to right in this order. The same
            // RoundedCornerShape is given to clip and to border so that the outline follows the
            // rounded corners.
            listOf(DsRadius.xs, DsRadius.sm, DsRadius.input, DsRadius.card, DsRadius.group).forEach { r ->
                Box(
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(r)).background(DsColor.primarySoft).border(1.dp, DsColor.primary, RoundedCornerShape(r)),
                )
            }
        }
    }

    // One tile per shadow level.
    val `lambda$-813987777`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            // dsShadow is applied before clip. Clip only affects the modifiers that come after it,
            // so the shadow is not cut off at the tile edge.
            DsShadowLevel.entries.forEach { level ->
                Box(
                    modifier = Modifier.size(30.dp).dsShadow(level).clip(RoundedCornerShape(8.dp)).background(DsColor.surface),
                )
            }
        }
    }

    // Type scale: a sample line per step followed by its metrics.
    val `lambda$-958438848`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            // Every TypeScale step gives its role along with the metrics printed in the caption
            // line below it.
            TypeScale.steps.forEach { step ->
                val role = step.role
                Column {
                    // Every step renders the same sample string, so differences come only from the
                    // role. maxLines = 2 lets the larger roles wrap.
                    DsText2("高等数学 A（必修）3-4 节", role, maxLines = 2)
                    // The caption is built from the step's fontSizeSp, lineHeightSp and weight, so
                    // it always matches the scale data.
                    DsText2(
                        "${role.name} · ${step.fontSizeSp}sp / 行高 ${step.lineHeightSp}sp / 字重 ${step.weight}",
                        TypeRole.Caption,
                        maxLines = 2,
                        color = DsColor.textHelper,
                    )
                }
            }
        }
    }

    /**
     * Four segments are passed as one text run. Only the first uses BodyEmphasis, which shows a
     * change of role inside a single line.
     */
    val `lambda$-1546937822`: @Composable () -> Unit = {
        DsMixedText2(
            listOf(
                DsTextSegment("高等数学", TypeRole.BodyEmphasis),
                DsTextSegment("（", TypeRole.Body),
                DsTextSegment("王老师", TypeRole.Body),
                DsTextSegment("）· N301", TypeRole.Body),
            ),
            maxLines = 2,
        )
    }

    /**
     * The title is 19 characters long, nearly twice the 10 passed here, and is shown with middle
     * truncation.
     */
    val `lambda$-1852572351`: @Composable () -> Unit = {
        DsClippedText2(
            "高等数学A（上册）第2版教材与习题解答",
            10,
            truncation = TruncationMode.Middle,
        )
    }

    /**
     * A long paragraph is passed with collapsedLines = 2, so it does not fit in its collapsed
     * state.
     */
    val `lambda$2136760416`: @Composable () -> Unit = {
        DsExpandableText2(
            "本课程为必修课，共 64 学时，考核方式为闭卷考试，考试范围覆盖前六章内容，包含极限、导数、微分方程与级数四个部分，请同学们提前复习。",
            collapsedLines = 2,
        )
    }

    /**
     * Two label and value pairs are stacked in a plain Column to show how consecutive rows line
     * up.
     */
    val `lambda$1831125887`: @Composable () -> Unit = {
        Column {
            DsKeyValueText2("学分", "3.0")
            DsKeyValueText2("考核", "闭卷考试")
        }
    }

    /**
     * The two values have different numbers of decimal places, one and two.
     */
    val `lambda$1525491358`: @Composable () -> Unit = {
        Column {
            DsNumericText2("12.5")
            DsNumericText2("9.75")
        }
    }

    /**
     * A single item with id "p1", a title, a subtitle, and a trailing text set by name.
     */
    val `lambda$-2066230109`: @Composable () -> Unit = {
        DsListItem2(
            DsListItemData(
                "p1",
                "高等数学A",
                "王老师 · N301 · 1-2 节",
                trailingText = "必修",
            ),
        )
    }

    /**
     * The fixed 150dp height bounds the list so the preview keeps a set size. It holds one group,
     * "g1", with items "a" and "b".
     */
    val `lambda$1923102658`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.height(150.dp),
        ) {
            DsList2(
                listOf(
                    DsListGroup2Data(
                        "g1",
                        "今天",
                        listOf(
                            DsListItemData("a", "高等数学A", "1-2 节 · N301"),
                            DsListItemData("b", "大学英语", "3-4 节 · 文一楼"),
                        ),
                    ),
                ),
            )
        }
    }

    /**
     * One badge is shown for each DsBadgeKind2 entry, labelled with the entry's name, so new kinds
     * appear without edits here.
     */
    val `lambda$1617468129`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DsSpace.xs),
        ) {
            DsBadgeKind2.entries.forEach { kind ->
                DsBadge2(kind.name, kind = kind)
            }
        }
    }

    /**
     * The first stat passes a third argument and the second does not, so both forms appear side by
     * side.
     */
    val `lambda$1311833600`: @Composable () -> Unit = {
        DsStatRow2(
            stats = listOf(
                DsStatItem("本周课时", "20", "比上周 +2"),
                DsStatItem("已上课程", "8"),
            ),
        )
    }

    /**
     * remember stores state in the composition slot, not in the shared lambda. Each place this
     * sample is composed therefore gets its own empty value, and the callback writes edits back
     * into that state.
     */
    val `lambda$1006199071`: @Composable () -> Unit = {
        var courseName by remember { mutableStateOf("") }
        DsField2(
            "课程名称",
            courseName,
            { courseName = it },
            placeholder = "例如：高等数学A",
            helper = "最多 20 个字",
            maxLength = 20,
        )
    }

    /**
     * The selection is held as the option key "m1", which matches the first option. The options
     * list itself is rebuilt on each recomposition and is not remembered.
     */
    val `lambda$700564542`: @Composable () -> Unit = {
        var selected by remember { mutableStateOf("m1") }
        val options = listOf(
            DsSelectOption("m1", "第 1 周"),
            DsSelectOption("m2", "第 2 周"),
            DsSelectOption("m3", "第 3 周"),
        )
        DsSelectField2("周次", options, selected, { selected = it })
    }

    /**
     * The value starts at 3, inside the min 0 and max 12 passed to the stepper.
     */
    val `lambda$394930013`: @Composable () -> Unit = {
        var steps by remember { mutableStateOf(3) }
        DsStepper2(
            "每周节数",
            steps,
            { steps = it },
            min = 0,
            max = 12,
            unit = " 节",
        )
    }

    /**
     * The query starts with text rather than empty, so the field first renders in its filled
     * state.
     */
    val `lambda$89295484`: @Composable () -> Unit = {
        var query by remember { mutableStateOf("高数") }
        DsSearchField2(query, { query = it })
    }

    /**
     * Five daily points with values from 2 to 6, drawn at a height of 110dp with the unit passed
     * separately.
     */
    val `lambda$1709444900`: @Composable () -> Unit = {
        DsBarChart2(
            listOf(
                DsChartPoint("周一", 4f),
                DsChartPoint("周二", 6f),
                DsChartPoint("周三", 2f),
                DsChartPoint("周四", 5f),
                DsChartPoint("周五", 3f),
            ),
            height = 110.dp,
            unit = "节",
        )
    }

    /**
     * centerText is a literal and is not computed from 0.64f. Changing the progress means changing
     * "64%" by hand as well.
     */
    val `lambda$1403810371`: @Composable () -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DsRingChart2(
                0.64f,
                size = 96.dp,
                centerText = "64%",
                centerCaption = "已完成",
            )
        }
    }

    /**
     * Six values, mostly rising, with no labels or axis.
     */
    val `lambda$1098175842`: @Composable () -> Unit = {
        DsSparkline2(listOf(2f, 4f, 3f, 6f, 5f, 8f))
    }

    /**
     * The grid has three rows of four cells, and rowLabels gives one label for each of the three
     * rows.
     */
    val `lambda$792541313`: @Composable () -> Unit = {
        DsHeatStrip2(
            listOf(
                listOf(1f, 2f, 0f, 1f),
                listOf(0f, 1f, 2f, 1f),
                listOf(2f, 0f, 1f, 0f),
            ),
            rowLabels = listOf("周一", "周二", "周三"),
            cellSize = 16.dp,
        )
    }

    /**
     * The first bar uses the default colour at 0.42f. The second overrides the colour with success
     * at 0.9f.
     */
    val `lambda$486906784`: @Composable () -> Unit = {
        Column {
            DsProgressBar2(0.42f)
            Spacer(Modifier.height(DsSpace.xs))
            DsProgressBar2(0.9f, color = DsColor.success)
        }
    }

    // Text rows announced as a switch and as a checkbox.
    val `lambda$1190152613`: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(DsSpace.sm),
        ) {
            // The a11y label repeats the visible text, and the row is marked focusable with the On
            // state.
            DsText2(
                "课前提醒",
                TypeRole.Body,
                Modifier.dsA11y(A11yRole.Switch, "课前提醒", states = setOf(A11yState.On), focusable = true),
            )
            // The same pattern as above, but with the CheckBox role and the Checked state.
            DsText2(
                "全选本组",
                TypeRole.Body,
                Modifier.dsA11y(A11yRole.CheckBox, "全选本组", states = setOf(A11yState.Checked), focusable = true),
            )
        }
    }

    /**
     * dsDecorative is applied to a purely visual circle that has no text.
     */
    val `lambda$884518084`: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(28.dp).clip(CircleShape).background(DsColor.primarySoft).dsDecorative(),
        )
    }

    // A bare 16dp dot next to the same dot padded out to the touch-target size.
    val `lambda$578883555`: @Composable () -> Unit = {
        val dotSize = 16.dp
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This red dot is exactly 16dp, with nothing added around it.
            Box(
                modifier = Modifier.size(dotSize).clip(CircleShape).background(DsColor.error),
            )
            Spacer(Modifier.width(DsSpace.lg))
            // background comes after dsTouchTarget and clip, so the green fill covers the whole
            // area that dsTouchTarget gives. That is what makes the size difference from the red
            // dot visible.
            Box(
                modifier = Modifier.dsTouchTarget().clip(CircleShape).background(DsColor.success),
            ) {
                // The inner 16dp box matches the red dot's size and sets the content size within
                // the target.
                Box(
                    modifier = Modifier.size(dotSize),
                )
            }
        }
    }

    /**
     * dsFocusGroup is applied to the Column that wraps both texts, not to either text.
     */
    val `lambda$273249026`: @Composable () -> Unit = {
        Column(
            modifier = Modifier.dsFocusGroup(),
        ) {
            DsText2("工具栏按钮 1", TypeRole.Body)
            DsText2("工具栏按钮 2", TypeRole.Body)
        }
    }
}
