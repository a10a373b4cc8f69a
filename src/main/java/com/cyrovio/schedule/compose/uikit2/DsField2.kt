/*
 * Builds a family of Compose form controls: a labelled text field, a pill search box, a select
 * field that opens a bottom sheet, a date field that opens a picker dialog, and a numeric stepper,
 * plus small Canvas glyphs and a sheet option row. The caller owns every value: each control draws
 * what it is given and reports edits through a callback, so nothing changes on screen until the
 * caller passes the new value back. The only internal state is the `open` flag that the select and
 * date fields keep with `remember`. Each control draws a bordered box in the input background and
 * attaches semantics through `dsA11y` with a role, label, value and state set.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDatePickerDialog
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.A11yState
import com.cyrovio.schedule.core.domain.a11y.TypeRole

/**
 * 字段 2.0 语言（Field v2），为**一族**：
 *  - [DsField2]：文本字段 + leading/trailing；
 *  - [DsSearchField2]：pill 形搜索框；
 *  - [DsSelectField2]：下拉选择（点开 [DsSheet2] 选一项）；
 *  - [DsDateField2]：日期字段（点开 [DsDatePickerDialog]，显示已选日期 + 占位）；
 *  - [DsStepper2]：数量增减（− N +，边界置灰）。
 */

private val DsFieldMinHeight = 46.dp
private val DsFieldGap = DsSpace.xs

/**
 * 字段 2.0 输入语言（Field v2）。单行 / 多行 + 状态 + leading/trailing。
 *
 * @param label 顶部标签。
 * @param value 当前值。
 * @param onValueChange 回调。
 * @param placeholder 占位（空值时显示）。
 * @param helper 底部说明（未给 [error] 时显示）。
 * @param error 错误文案（给了即显示 error 态）。
 * @param state 显式状态；[error] 给出时自动 → [DsFieldState.Error]。
 * @param singleLine true=单行；false=多行。
 * @param secure 密码框（PasswordVisualTransformation）。
 * @param keyboardType 键盘类型。
 * @param imeAction 输入法动作。
 * @param maxLength 字数上限；设置后显示「当前/上限」计数，超出上限的输入被丢弃。
 * @param leading 前缘槽。
 * @param trailing 后缘槽。
 */
@Composable
public fun DsField2(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    helper: String? = null,
    error: String? = null,
    state: DsFieldState = DsFieldState.Default,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    secure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    maxLength: Int = Int.MAX_VALUE,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    /** The other name screens give [helper]. */
    hint: String? = null,
) {
    // `hint` is only a fallback. When both are given, `helper` wins.
    val helper = helper ?: hint
    // This interaction source is passed to `BasicTextField` below, so focus changes there feed
    // `focused`. It is remembered so the same source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Order of precedence: disabled beats error, and error beats the explicit `state`. For
    // example, `enabled = false` with `error = "x"` gives Disabled, so the border falls back to
    // the focus/neutral colours while the error text still shows below in helper colour.
    val effective = when {
        !enabled -> DsFieldState.Disabled
        error != null -> DsFieldState.Error
        else -> state
    }
    // Only Error and Success have fixed border colours. Default and Disabled both switch between
    // primary when focused and the neutral border otherwise.
    val borderColor = when (effective) {
        DsFieldState.Error -> DsColor.error
        DsFieldState.Success -> DsColor.success
        else -> if (focused) DsColor.primary else DsColor.border
    }
    // The same shape is used for `clip` and `border`, so the rounded background and the outline
    // share one corner radius.
    val shape = RoundedCornerShape(DsRadius.input)

    Column(modifier = modifier.fillMaxWidth()) {
        DsText2(
            label,
            role = TypeRole.Label,
            color = DsColor.textBody,
            modifier = Modifier.padding(bottom = DsSpace.xs),
            maxLines = 1,
        )
        // `clip` comes before `background` so the fill is rounded. The border thickens from 1dp to
        // 1.5dp while focused.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DsFieldMinHeight)
                .clip(shape)
                .background(DsColor.inputBg)
                .border(if (focused) 1.5.dp else 1.dp, borderColor, shape)
                .padding(horizontal = DsSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer follows the leading slot, and the trailing branch puts it before the
            // slot, so gaps appear only between a slot and the text.
            leading?.let {
                it()
                Spacer(Modifier.width(DsSpace.sm))
            }
            Box(Modifier.weight(1f)) {
                // The placeholder sits in the same Box under the text field and shows only for an
                // empty string. A value of only spaces hides it.
                if (value.isEmpty()) {
                    DsText2(placeholder, role = TypeRole.Body, color = DsColor.textPlaceholder, maxLines = 1)
                }
                // An edit longer than `maxLength` is dropped whole, not truncated. With `maxLength
                // = 5` and value `"abcd"`, pasting `"xyz"` yields `"abcdxyz"` (length 7), so
                // `onValueChange` is not called and the value stays `"abcd"`. For secure fields
                // the accessibility value is null, so the typed text is not exposed.
                BasicTextField(
                    value = value,
                    onValueChange = { next -> if (next.length <= maxLength) onValueChange(next) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .dsA11y(
                            role = A11yRole.EditText,
                            label = label,
                            value = if (secure) null else value,
                            states = buildSet {
                                // States come from `effective`, so a disabled field that also has
                                // an error reports only Disabled.
                                if (effective == DsFieldState.Error) add(A11yState.Error)
                                if (!enabled) add(A11yState.Disabled)
                            },
                            mergeDescendants = true,
                        ),
                    enabled = enabled,
                    textStyle = dsTextStyleOf(TypeRole.Body).copy(color = DsColor.textTitle),
                    singleLine = singleLine,
                    visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                    interactionSource = interaction,
                    cursorBrush = SolidColor(DsColor.primary),
                )
            }
            trailing?.let {
                Spacer(Modifier.width(DsSpace.sm))
                it()
            }
        }
        // The error message takes the helper's place. An empty or null result shows no line at
        // all.
        val helperText = error ?: helper
        if (!helperText.isNullOrEmpty()) {
            DsText2(
                helperText,
                role = TypeRole.Label,
                color = if (effective == DsFieldState.Error) DsColor.errorText else DsColor.textHelper,
                modifier = Modifier.padding(top = DsSpace.xs),
                maxLines = 2,
            )
        }
        // The counter appears only when a limit was set. It turns `errorText` at `length >=
        // maxLength`, so `5/5` is already shown in the error colour, because no further input can
        // be accepted.
        if (maxLength != Int.MAX_VALUE) {
            DsText2(
                "${value.length}/$maxLength",
                role = TypeRole.Caption,
                color = if (value.length >= maxLength) DsColor.errorText else DsColor.textHelper,
                modifier = Modifier.align(Alignment.End).padding(top = DsSpace.xxs),
                maxLines = 1,
            )
        }
    }
}

/**
 * 字段 2.0 搜索框（Search v2）。pill 形，有内容时显示清除按钮；下方显示读屏脚本文案。
 * 筛选逻辑由调用方在 [onValueChange] 里做；输入法搜索键触发 [onSubmit]。
 */
@Composable
public fun DsSearchField2(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜索",
    onSubmit: (() -> Unit)? = null,
) {
    // `script` supplies the caption under the search box, built from the placeholder and the
    // current value.
    val script = LocalDsA11y.current.script
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(DsShapes.pill)
                .background(DsColor.inputBg)
                .border(1.dp, DsColor.border, DsShapes.pill)
                .padding(horizontal = DsSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) {
                    DsText2(placeholder, role = TypeRole.Body, color = DsColor.textPlaceholder, maxLines = 1)
                }
                // No length limit here: every edit goes straight to the caller. The IME search key
                // calls `onSubmit` if one is given and otherwise does nothing.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .dsA11y(
                            role = A11yRole.SearchField,
                            label = placeholder,
                            value = value,
                            mergeDescendants = true,
                        ),
                    singleLine = true,
                    textStyle = dsTextStyleOf(TypeRole.Body).copy(color = DsColor.textTitle),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { onSubmit?.invoke() }),
                    cursorBrush = SolidColor(DsColor.primary),
                )
            }
            // The clear button appears only when there is text. Tapping it sends `""` through
            // `onValueChange`, and the field empties only once the caller stores that value.
            if (value.isNotEmpty()) {
                Spacer(Modifier.width(DsSpace.sm))
                DsIconButton(label = "清除搜索", onClick = { onValueChange("") }, iconSize = 14.dp) {
                    // ×
                    val color = DsColor.textHelper
                    Canvas(Modifier.size(12.dp)) {
                        // Stroke width is 12% of the canvas width. The two lines run corner to
                        // corner across the 12dp square to form the ×.
                        val sw = size.width * 0.12f
                        drawLine(color, Offset(0f, 0f), Offset(size.width, size.height), strokeWidth = sw, cap = StrokeCap.Round)
                        drawLine(color, Offset(size.width, 0f), Offset(0f, size.height), strokeWidth = sw, cap = StrokeCap.Round)
                    }
                }
            }
        }
        Spacer(Modifier.height(DsSpace.xs))
        // The caption is rebuilt on each recomposition from the current value, so it follows
        // typing.
        DsText2(script.searchField(placeholder, value), role = TypeRole.Caption, color = DsColor.textHelper, maxLines = 1)
    }
}

/**
 * 字段 2.0 下拉选择（Select v2）。展示框 + 点开 [DsSheet2] 选一项（选项行列表）。
 *
 * @param options 选项列表（值 / 标签 / 可选描述）。
 * @param selectedValue 当前选中值（Null = 未选）。
 * @param onSelect 选中回调。
 */
@Composable
public fun DsSelectField2(
    label: String,
    options: List<DsSelectOption>,
    selectedValue: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "请选择",
    helper: String? = null,
    enabled: Boolean = true,
    /** The other name screens give [helper]. */
    hint: String? = null,
) {
    val helper = helper ?: hint
    LocalDsA11y.current.script
    // Local open/closed flag for the sheet. The chosen value itself is never stored here.
    var open by remember { mutableStateOf(false) }
    // The first option whose `value` equals `selectedValue` is used for display. A null
    // `selectedValue` or no match gives null, which shows the placeholder. With duplicate values,
    // the first match supplies the label, but every duplicate row gets the check mark below.
    val current = options.firstOrNull { it.value == selectedValue }
    Column(modifier = modifier.fillMaxWidth()) {
        DsText2(label, role = TypeRole.Label, color = DsColor.textBody, modifier = Modifier.padding(bottom = DsSpace.xs), maxLines = 1)
        // The click handler is attached only when enabled. A disabled field still draws the box
        // and reports Disabled to accessibility, but taps do nothing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DsFieldMinHeight)
                .clip(RoundedCornerShape(DsRadius.input))
                .background(DsColor.inputBg)
                .border(1.dp, DsColor.border, RoundedCornerShape(DsRadius.input))
                .dsA11y(
                    role = A11yRole.ComboBox,
                    label = label,
                    value = current?.label,
                    states = if (enabled) emptySet() else setOf(A11yState.Disabled),
                    mergeDescendants = true,
                )
                .then(if (enabled) Modifier.androidxClickable { open = true } else Modifier)
                .padding(horizontal = DsSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsText2(
                text = current?.label ?: placeholder,
                role = TypeRole.Body,
                color = if (current == null) DsColor.textPlaceholder else DsColor.textTitle,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            DsChevronDownGlyph()
        }
        if (!helper.isNullOrEmpty()) {
            DsText2(helper, role = TypeRole.Label, color = DsColor.textHelper, modifier = Modifier.padding(top = DsSpace.xs), maxLines = 2)
        }
    }
    // The sheet is composed only while `open` is true, so `visible = open` is always true inside.
    // Dismissal clears the flag, which removes the sheet.
    if (open) {
        DsSheet2(visible = open, onDismissRequest = { open = false }, title = label, detent = DsSheetDetent.Auto) {
            // Picking a row calls `onSelect` first and then closes the sheet. The box shows the
            // new label only after the caller passes back the new `selectedValue`.
            options.forEach { opt ->
                DsSheetOptionRow2(
                    label = opt.label,
                    desc = opt.desc,
                    selected = opt.value == selectedValue,
                    onClick = {
                        onSelect(opt.value)
                        open = false
                    },
                )
            }
        }
    }
}

/** 日期字段（Date v2）。点击显示 [DsDatePickerDialog]，选定后关闭并回调 [onPick]。 */
@Composable
public fun DsDateField2(
    label: String,
    display: String,
    onPick: (year: Int, month: Int, day: Int) -> Unit,
    modifier: Modifier = Modifier,
    year: Int,
    month: Int,
    day: Int,
    placeholder: String = "选择日期",
    enabled: Boolean = true,
) {
    // Controls whether the picker dialog is composed. It is set by tapping the box and cleared by
    // dismiss or result.
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        DsText2(label, role = TypeRole.Label, color = DsColor.textBody, modifier = Modifier.padding(bottom = DsSpace.xs), maxLines = 1)
        // The shared chain of size, shape, fill, border and semantics. The Row adds `clickable`
        // only when enabled, then the padding.
        val a = Modifier.fillMaxWidth().heightIn(min = DsFieldMinHeight)
            .clip(RoundedCornerShape(DsRadius.input))
            .background(DsColor.inputBg)
            .border(1.dp, DsColor.border, RoundedCornerShape(DsRadius.input))
            .dsA11y(
                role = A11yRole.DateField,
                label = label,
                value = display,
                states = if (enabled) emptySet() else setOf(A11yState.Disabled),
                mergeDescendants = true,
            )
        Row(
            modifier = a.then(if (enabled) Modifier.androidxClickable { open = true } else Modifier)
                .padding(horizontal = DsSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank `display`, including whitespace only, shows the placeholder in placeholder
            // colour. The field never formats `year`/`month`/`day` itself.
            DsText2(
                text = display.ifBlank { placeholder },
                role = TypeRole.Body,
                color = if (display.isBlank()) DsColor.textPlaceholder else DsColor.textTitle,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
        }
    }
    // `year`/`month`/`day` are only the dialog's starting values. `onResult` closes the dialog
    // before calling `onPick`, and dismissing closes it without any callback.
    if (open) {
        DsDatePickerDialog(
            visible = open,
            onDismissRequest = { open = false },
            initialYear = year,
            initialMonth = month,
            initialDay = day,
            onResult = { y, m, d ->
                open = false
                onPick(y, m, d)
            },
        )
    }
}

/** 数量增减（Stepper v2）。边界置灰（min/max）；增减按 [step] 并夹在范围内。 */
@Composable
public fun DsStepper2(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 0,
    max: Int = 100,
    step: Int = 1,
    enabled: Boolean = true,
    unit: String = "",
) {
    LocalDsA11y.current.script
    // Each direction is allowed only while enabled and strictly inside the range. With `min = 0`
    // and `value = 0`, decrement is off.
    val canDec = enabled && value > min
    val canInc = enabled && value < max
    // The accessibility increase action is null when incrementing is not allowed, so it is not
    // offered. The result is clamped: value 98, step 5, max 100 gives 103, which becomes 100.
    val onIncrement: (() -> Boolean)? = if (canInc) {
        {
            onValueChange((value + step).coerceAtMost(max))
            true
        }
    } else null
    // Mirror of the increment action. Value 3, step 5, min 0 gives -2, which becomes 0.
    val onDecrement: (() -> Boolean)? = if (canDec) {
        {
            onValueChange((value - step).coerceAtLeast(min))
            true
        }
    } else null
    // Unlike the other fields, the caller's `modifier` starts this chain directly, and the whole
    // row carries the Stepper semantics and actions.
    val a = modifier.fillMaxWidth().heightIn(min = 44.dp)
        .clip(RoundedCornerShape(DsRadius.input))
        .background(DsColor.inputBg)
        .border(1.dp, DsColor.border, RoundedCornerShape(DsRadius.input))
        .padding(horizontal = DsSpace.xs)
        .dsA11y(
            role = A11yRole.Stepper,
            label = label,
            value = "$value$unit",
            states = if (enabled) emptySet() else setOf(A11yState.Disabled),
            mergeDescendants = true,
            increaseAction = onIncrement,
            decreaseAction = onDecrement,
        )
    Row(modifier = a, verticalAlignment = Alignment.CenterVertically) {
        // The button repeats the clamped arithmetic of the accessibility action, and `enabled =
        // canDec` greys it out at the lower bound or when the stepper is disabled.
        DsIconButton(label = "减少$label", onClick = { onValueChange((value - step).coerceAtLeast(min)) }, iconSize = 14.dp, enabled = canDec) {
            DsMinusGlyph()
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // The number carries its own Stepper semantics with label and value, but no states or
            // actions.
            DsText2(
                "$value$unit",
                role = TypeRole.Numeric,
                modifier = Modifier.dsA11y(
                    role = A11yRole.Stepper,
                    label = label,
                    value = "$value$unit",
                    mergeDescendants = true,
                ),
                maxLines = 1,
            )
        }
        // Same as the minus button: clamped at `max` and disabled through `canInc`.
        DsIconButton(label = "增加$label", onClick = { onValueChange((value + step).coerceAtMost(max)) }, iconSize = 14.dp, enabled = canInc) {
            DsPlusGlyph()
        }
    }
}

/** −（Canvas 画横线；深色用 textTitle，浅色用 textBody）。 */
@Composable
internal fun DsMinusGlyph() {
    // Dark theme uses the title colour, light theme the body colour. `DsPlusGlyph` repeats this
    // choice.
    val color = if (DsColor.isDark) DsColor.textTitle else DsColor.textBody
    Canvas(Modifier.size(12.dp)) {
        val sw = size.width * 0.16f
        // A horizontal stroke from 15% to 85% of the width at half height. The y coordinate is
        // taken from the width because the canvas is square.
        drawLine(color, Offset(size.width * 0.15f, size.width * 0.5f), Offset(size.width * 0.85f, size.width * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/** +（Canvas 画横线 + 竖线）。配色同 [DsMinusGlyph]。 */
@Composable
internal fun DsPlusGlyph() {
    val color = if (DsColor.isDark) DsColor.textTitle else DsColor.textBody
    Canvas(Modifier.size(12.dp)) {
        val sw = size.width * 0.16f
        drawLine(color, Offset(size.width * 0.15f, size.width * 0.5f), Offset(size.width * 0.85f, size.width * 0.5f), strokeWidth = sw, cap = StrokeCap.Round)
        // The vertical stroke spans the same 15%–85% range, crossing the horizontal one at the
        // centre.
        drawLine(color, Offset(size.width * 0.5f, size.width * 0.15f), Offset(size.width * 0.5f, size.width * 0.85f), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/** 选项行选中态右侧的勾（Canvas 画线，primary 色）。 */
@Composable
private fun DsCheckGlyph() {
    val color = DsColor.primary
    Canvas(Modifier.size(16.dp)) {
        val sw = size.width * 0.16f
        // Short left stroke down to (0.4, 0.85), then a longer stroke up to the right, which
        // together form the tick.
        drawLine(color, Offset(size.width * 0.12f, size.width * 0.55f), Offset(size.width * 0.4f, size.width * 0.85f), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.4f, size.width * 0.85f), Offset(size.width * 0.9f, size.width * 0.22f), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/** 选择字段右侧的向下 chevron（Canvas 画线）。 */
@Composable
private fun DsChevronDownGlyph() {
    val color = DsColor.textHelper
    Canvas(Modifier.size(12.dp)) {
        val w = size.width
        val h = size.height
        val sw = w * 0.12f
        // ∨：左高 → 中低 → 右高
        drawLine(color, Offset(w * 0.12f, h * 0.34f), Offset(w * 0.5f, h * 0.68f), strokeWidth = sw, cap = StrokeCap.Round)
        // Second half of the ∨, rising from the shared low point at (0.5, 0.68).
        drawLine(color, Offset(w * 0.5f, h * 0.68f), Offset(w * 0.88f, h * 0.34f), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/** 底部弹层里的单个选项行（标签 + 可选描述，选中时右侧打勾）。 */
@Composable
public fun DsSheetOptionRow2(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    selected: Boolean = false,
) {
    // `clickable` is applied before `padding`, so the padded area is part of the tap target. Rows
    // report the ComboBox role and, when chosen, the Selected state.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .androidxClickable(onClick)
            .padding(horizontal = DsSpace.md, vertical = DsSpace.md)
            .dsA11y(
                role = A11yRole.ComboBox,
                label = label,
                states = if (selected) setOf(A11yState.Selected) else emptySet(),
                mergeDescendants = true,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            DsText2(label, role = TypeRole.Body, maxLines = 2)
            // The description line is skipped when it is null or empty.
            if (!desc.isNullOrEmpty()) {
                DsText2(desc, role = TypeRole.Label, color = DsColor.textHelper, maxLines = 2)
            }
        }
        // Only the selected row shows the check, preceded by a spacer.
        if (selected) {
            Spacer(Modifier.width(DsSpace.sm))
            DsCheckGlyph()
        }
    }
}

/** 在当前链后接 foundation 的 clickable。 */
private fun Modifier.androidxClickable(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))

/** 按字段状态取说明文字色。 */
@Composable
public fun dsFieldHelperColor(state: DsFieldState): Color = when (state) {
    // Disabled uses the helper colour at 48% alpha. `DsField2` in this file chooses its helper
    // colour inline instead of calling this function.
    DsFieldState.Error -> DsColor.errorText
    DsFieldState.Success -> DsColor.successText
    DsFieldState.Disabled -> DsColor.textHelper.copy(alpha = 0.48f)
    DsFieldState.Default -> DsColor.textHelper
}

/** 输入框最小高。 */
public val dsFieldMinHeight: Dp get() = DsFieldMinHeight

/** label/helper 与框的间距。 */
public val dsFieldGap: Dp get() = DsFieldGap
