/*
 * Builds the app's modal dialogs on top of a Compose `Dialog` window. `DsDialogShell` mounts and
 * unmounts the window according to a shell controller, so the window stays present while a closing
 * animation plays and pointer input is consumed during that time. `DsAlertDialog` and
 * `DsInputDialog` place a title, an optional message, content and a `DsDialogActions` footer
 * inside the shell. `DsNumberEditDialog` maps its aliases onto `DsInputDialog` with a numeric
 * keyboard and clamps the parsed result into a range. `formatDsNumber` produces the text shown for
 * both the range hint and the starting value.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 统一 Dialog 容器：居中显示，关闭动效结束后再移除。
 */
@Composable
fun DsDialogShell(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    onDismissFinished: () -> Unit = {},
    width: Dp = DsDialogMetric.width,
    imeOwner: Boolean = true,
    /** false keeps an outside tap from dismissing (back still dismisses). */
    dismissOnClickOutside: Boolean = true,
    /** Lets content taller than the screen scroll inside the dialog. */
    scrollable: Boolean = false,
    contentScrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    // Dialog 也必须等待最后一段关闭动效结束后再移出窗口。
    val shell = rememberDsShellController(
        visible = visible,
        motion = DsShellMotion.dialog,
        onDismissFinished = onDismissFinished
    )
    // Once the controller reports not mounted, the whole `Dialog` leaves composition, so any state
    // remembered inside `content` is discarded and starts fresh on the next opening.
    if (!shell.mounted) return
    // Back and outside-tap requests pass through `dsGated` together with `shell.closing` rather
    // than going straight to `onDismissRequest`.
    val gatedDismiss = dsGated(shell.closing, onDismissRequest)
    Dialog(
        onDismissRequest = gatedDismiss,
        properties = DialogProperties(
            // 内容铺满窗口，由内部容器自行处理宽度与 IME 内边距。
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnClickOutside = dismissOnClickOutside,
        )
    ) {
        // Dialog 处于独立窗口；全屏容器在关闭过程中拦截所有指针事件。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .dsConsumeAllPointerEvents(shell.closing)
                .then(
            // imeOwner 为 true 时随键盘上移内容。
            if (imeOwner) Modifier.imePadding() else Modifier
                )
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
        // The same continuous shape drives the shadow, the clip and the border, so all three
        // follow one outline.
        val shape = dsContinuousShape(DsDialogMetric.corner)
        // Modifier order matters here: the caller's `modifier` comes first, then the width, then
        // the shell layer. Scrolling is applied before the inner padding, so that padding scrolls
        // along with the content.
        Column(
            modifier = modifier
                .width(width)
                .dsShellLayer(shell)
                .dsShadow(DsShadowLevel.Sheet, shape)
                .clip(shape)
                .background(DsColor.surface95)
                .border(DsElevation.hairline, DsElevation.surfaceBorderColor(), shape)
                .then(if (scrollable || contentScrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = DsDialogMetric.contentPadding, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content
        )
        }
    }
}

/**
 * Dialog 底栏。1-2 个按钮横向等分；3-4 个按钮纵向堆叠并统一全宽。
 * 按钮高度固定，不随文本或装饰尺寸变化。
 */
@Composable
fun DsDialogActions(
    actions: List<DsDialogAction>,
    modifier: Modifier = Modifier
) {
    // An empty list or more than four actions throws `IllegalArgumentException` during composition
    // instead of drawing a broken footer.
    require(actions.size in 1..4) {
        "DsDialogActions 支持 1~4 个按钮（当前 ${actions.size}）"
    }
    // With one or two actions they share a row; with three or four they stack vertically.
    if (actions.size <= 2) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DsDialogMetric.actionSpacing),
            verticalAlignment = Alignment.Top
        ) {
            // Giving each button `weight(1f)` splits the row evenly. For example, two actions each
            // receive half the width minus half of `actionSpacing`.
            actions.forEach { action -> DsDialogActionButton(action, Modifier.weight(1f)) }
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DsDialogMetric.actionSpacing),
            horizontalAlignment = Alignment.Start
        ) {
            // In the stacked layout every button fills the column width, so long labels do not
            // change the button widths.
            actions.forEach { action -> DsDialogActionButton(action, Modifier.fillMaxWidth()) }
        }
    }
}

/**
 * Maps the action's role to a container colour and a content colour. `Confirm` uses
 * primary/onPrimary, `DestructiveFilled` uses error/onPrimary, and `Destructive` uses surface with
 * `errorText` and a 1dp error border. Every other role falls through to the neutral button
 * colours.
 */
@Composable
private fun DsDialogActionButton(
    action: DsDialogAction,
    modifier: Modifier = Modifier
) {
    val haptic = rememberDsHaptic()
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Only the outlined `Destructive` role draws the border further down; `DestructiveFilled` is
    // signalled by its fill colour alone.
    val destructive = action.role == DsDialogActionRole.Destructive
    val error = action.role == DsDialogActionRole.DestructiveFilled
    val container = when {
        action.role == DsDialogActionRole.Confirm -> DsColor.primary
        error -> DsColor.error
        destructive -> DsColor.surface
        else -> DsColor.dialogNeutralButtonBg
    }
    val content = when {
        action.role == DsDialogActionRole.Confirm -> DsColor.onPrimary
        error -> DsColor.onPrimary
        destructive -> DsColor.errorText
        else -> DsColor.textTitle
    }
    // Because the click has `indication = null`, the pressed fill is the only visual feedback. It
    // multiplies the container alpha by 0.82, so an opaque colour drops to alpha 0.82 while
    // pressed.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .height(DsDialogMetric.actionHeight)
            .alpha(if (action.enabled) 1f else 0.38f)
            .clip(shape)
            .then(
                if (destructive) Modifier.border(1.dp, DsColor.error, shape) else Modifier
            )
            .background(if (pressed) container.copy(alpha = container.alpha * 0.82f) else container)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = action.enabled,
                onClick = remember(haptic, action) {
                    {
                        // 仅确认按钮使用确认触感，其余按钮使用普通点击触感。
                        haptic(
                            when (action.role) {
                                // A disabled action never reaches this branch, because `clickable`
                                // receives `enabled = action.enabled`. It is also drawn at alpha
                                // 0.38.
                                DsDialogActionRole.Confirm -> DsHapticType.Confirm
                                else -> DsHapticType.VirtualKey
                            }
                        )
                        // The haptic fires before the caller's handler, so the feedback still
                        // happens if the handler dismisses the dialog.
                        action.onClick()
                    }
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // `maxLines = 1` combined with the fixed `actionHeight` keeps every button the same
        // height, whatever the label length.
        DsText(
            text = action.label,
            style = DsType.button.copy(
                color = content,
                fontSize = 15.sp,
                fontWeight = FontWeight.W600
            ),
            maxLines = 1
        )
    }
}

/**
 * 确认 / 预警弹窗：协调层的标准浮层。
 */
@Composable
fun DsAlertDialog(
    visible: Boolean = false,
    onDismissRequest: () -> Unit = {},
    title: String,
    message: String? = null,
    actions: List<DsDialogAction>,
    modifier: Modifier = Modifier,
    onDismissFinished: () -> Unit = {},
    imeOwner: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    // Other names screens pass the flag, callbacks and message under.
    show: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    onDismissed: (() -> Unit)? = null,
    text: String? = null,
    content: String? = null,
) {
    // Each pair of aliases is merged before the shell is built. The flag is the OR of both. A
    // non-null `onDismiss`/`onDismissed` replaces the primary callback; otherwise the primary
    // callback is used.
    val visible = visible || show
    val onDismissRequest = onDismiss ?: onDismissRequest
    val onDismissFinished = onDismissed ?: onDismissFinished
    // The elvis chain only skips null values. For example, with `message = null`, `text = ""` and
    // `content = "x"`, the empty `text` is chosen, and no message is shown.
    val message = message ?: text ?: content
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        onDismissFinished = onDismissFinished,
        imeOwner = imeOwner,
        dismissOnClickOutside = dismissOnClickOutside,
    ) {
        // Dialog 属于独立 Window；长按复制需要在弹窗内容根启用选择，不能依赖外层屏幕容器。
        SelectionContainer(modifier = Modifier.fillMaxWidth()) {
            DsText(
                text = title,
                style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Both null and empty messages skip the message block, and then also change the top
        // spacing of the action footer below.
        if (!message.isNullOrEmpty()) {
            Box(
                modifier = Modifier
                    .padding(top = DsDialogMetric.titleMessageSpacing)
                    // 正文限高并可独立滚动，按钮区不进入滚动区。
                    .heightIn(max = DsDialogMetric.messageMaxHeight)
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                DsLinkableText(
                    text = message,
                    style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // Without a message the footer sits a fixed 14dp below the title instead of
        // `messageActionSpacing` below the message.
        DsDialogActions(
            actions = actions,
            modifier = Modifier.padding(
                top = if (!message.isNullOrEmpty()) DsDialogMetric.messageActionSpacing else 14.dp
            )
        )
    }
}

/**
 * 输入胶囊：圆角输入框，可选 leading / trailing 插槽。
 */
@Composable
fun DsInputCapsule(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    textAlign: TextAlign = TextAlign.Start,
    /** 输入长度上限，超出上限的输入不会被接受。 */
    maxLength: Int = Int.MAX_VALUE,
    singleLine: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    // The interaction source is passed to the `BasicTextField` below, so its focus state drives
    // the border: 1.5dp in primary colour while focused, 1dp in border colour otherwise.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(DsRadius.pill)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(DsDialogMetric.fieldHeight)
            .clip(shape)
            .background(dsOver(DsColor.inputBg, DsColor.surface95))
            .border(
                width = if (focused) 1.5.dp else 1.dp,
                color = if (focused) DsColor.primary else DsColor.border,
                shape = shape
            )
            .alpha(if (enabled) 1f else 0.48f)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (leading != null) leading()
        // The placeholder and the text field are stacked in the same box at `TopStart`, so the
        // placeholder lies exactly where the typed text will appear.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder is drawn only while `value` is empty, so it disappears with the
            // first accepted character.
            if (value.isEmpty()) {
                DsText(
                    text = placeholder,
                    style = DsType.input.copy(color = DsColor.textPlaceholder, textAlign = textAlign)
                )
            }
            // A change that would exceed `maxLength` is rejected whole, not truncated. For
            // example, with `maxLength = 4` and value "abc", pasting "de" yields "abcde" (5
            // characters), so nothing is forwarded and the value stays "abc".
            BasicTextField(
                value = value,
                onValueChange = remember(onValueChange, maxLength) {
                    { text: String ->
                        // 超过上限的输入直接丢弃。
                        if (text.length <= maxLength) onValueChange(text)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = singleLine,
                textStyle = DsType.input.copy(textAlign = textAlign),
                cursorBrush = SolidColor(DsColor.primary),
                visualTransformation = if (secure) {
                    // Masking only changes how the text is displayed; `onValueChange` still
                    // receives the real characters.
                    PasswordVisualTransformation()
                } else {
                    VisualTransformation.None
                },
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                interactionSource = interaction
            )
        }
        if (trailing != null) trailing()
    }
}

/**
 * 输入型弹窗：标题 + 居中辅助文本 + 输入胶囊 + 取消 │ 确定。
 * [onResult] 接收去除首尾空白后的文本 —— null 表示取消。
 */
@Composable
fun DsInputDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    title: String,
    message: String? = null,
    initialValue: String = "",
    placeholder: String = "请输入",
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    confirmLabel: String = "确定",
    dismissLabel: String = "取消",
    onDismissFinished: () -> Unit = {},
    imeOwner: Boolean = true,
    onResult: (String?) -> Unit
) {
    // This lambda calls `onDismissRequest` and then reports `onResult(null)`. It serves both as
    // the shell's dismiss request (back or outside tap) and as the neutral button's handler, so
    // all three paths end the same way.
    val confirm = remember(onDismissRequest, onResult) {
        {
            onDismissRequest()
            onResult(null)
        }
    }
    DsDialogShell(
        visible = visible,
        onDismissRequest = confirm,
        onDismissFinished = onDismissFinished,
        imeOwner = imeOwner
    ) {
        // Because this state lives inside the shell content, `initialValue` is read again each
        // time the dialog is mounted. Changing `initialValue` while the dialog is open does not
        // reset the text.
        var text by remember { mutableStateOf(initialValue) }
        DsText(
            text = title,
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
            modifier = Modifier.fillMaxWidth()
        )
        if (!message.isNullOrEmpty()) {
            DsText(
                text = message,
                style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 12.dp)
            )
        } else {
            // Without a message, this 12dp spacer stands in for the message's bottom padding,
            // keeping the gap above the field.
            Box(modifier = Modifier.height(12.dp))
        }
        // The filtered value is written to `text` directly. `DsInputCapsule` keeps its default
        // `maxLength`, so length is not limited here.
        DsInputCapsule(
            value = text,
            onValueChange = remember(keyboardType) {
                { raw: String ->
                    // 数字键盘下只保留数字、小数点和负号。
                    text = if (keyboardType == KeyboardType.Number ||
                        keyboardType == KeyboardType.NumberPassword
                    ) {
                        // Only the character set is checked, not the number format. "-1.5a"
                        // becomes "-1.5", but "1.2.3" or "5-" pass through unchanged and later
                        // fail to parse.
                        raw.filter { it.isDigit() || it == '.' || it == '-' }
                    } else raw
                }
            },
            placeholder = placeholder,
            secure = secure,
            keyboardType = keyboardType
        )
        // The confirm button is enabled only while `text` is not blank, so a whitespace-only entry
        // can never be confirmed.
        DsDialogActions(
            actions = listOf(
                DsDialogAction(
                    label = dismissLabel,
                    role = DsDialogActionRole.Neutral,
                    onClick = confirm
                ),
                DsDialogAction(
                    label = confirmLabel,
                    role = DsDialogActionRole.Confirm,
                    enabled = text.isNotBlank(),
                    onClick = remember(onResult, onDismissRequest) {
                        {
                            // The confirm path reports the trimmed text before dismissing, which
                            // is the reverse of the cancel path's order.
                            onResult(text.trim())
                            onDismissRequest()
                        }
                    }
                )
            ),
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}

/**
 * 数字输入弹窗：数字键盘 + 取值范围提示，提交时钳位到取值范围内。
 */
@Composable
fun DsNumberEditDialog(
    visible: Boolean = false,
    onDismissRequest: () -> Unit = {},
    title: String,
    currentValue: Float = 0f,
    valueRange: ClosedFloatingPointRange<Float>,
    /** 显示的小数位数：0 表示整数。 */
    decimals: Int = 0,
    unit: String = "",
    onDismissFinished: () -> Unit = {},
    onResult: (Float) -> Unit = {},
    // Other names screens pass the flag, value and callbacks under.
    open: Boolean = false,
    initialValue: Float? = null,
    onDismiss: (() -> Unit)? = null,
    onConfirm: ((Float) -> Unit)? = null,
) {
    // Alias merge as in `DsAlertDialog`: either flag opens the dialog, and a non-null
    // `initialValue`, `onDismiss` or `onConfirm` overrides its primary counterpart.
    val visible = visible || open
    val currentValue = initialValue ?: currentValue
    val onDismissRequest = onDismiss ?: onDismissRequest
    val onResult = onConfirm ?: onResult
    // The range hint and the starting text both come from `formatDsNumber`. For example, with
    // range 0f..100f, `decimals = 0` and unit "kg", the title becomes "title（kg）" and the message
    // "输入 0 ~ 100". Submitting "150" is clamped to 100f, while unparsable text such as "1.2.3"
    // reports nothing, although the dialog still dismisses.
    DsInputDialog(
        visible = visible,
        onDismissRequest = onDismissRequest,
        title = if (unit.isEmpty()) title else "$title（$unit）",
        message = "输入 ${formatDsNumber(valueRange.start, decimals)} ~ ${
            formatDsNumber(valueRange.endInclusive, decimals)
        }",
        initialValue = formatDsNumber(currentValue, decimals),
        keyboardType = KeyboardType.Number,
        onDismissFinished = onDismissFinished,
        onResult = remember(onResult, valueRange) {
            { text: String? ->
                val value = text?.toFloatOrNull()
                // 无法解析时不提交；越界值钳位到取值范围内后提交。
                if (value != null) onResult(value.coerceIn(valueRange.start, valueRange.endInclusive))
            }
        }
    )
}

/**
 * The result depends on `decimals`. With zero or fewer it rounds to a whole number. Otherwise it
 * cuts the plain decimal string after `decimals` digits without rounding, and does not pad when
 * there are fewer digits.
 */
fun formatDsNumber(value: Float, decimals: Int): String =
    if (decimals <= 0) {
        // `kotlin.math.round` rounds ties to the even neighbour, so 2.5f gives "2" and 3.5f gives
        // "4".
        kotlin.math.round(value).toInt().toString()
    } else {
        // Kotlin 的 Float.toString() 可能输出 7.0E-4 这类科学计数法，
        // 直接切任意字符串会破坏原始数值；先展开成普通小数再截取展示位数。
        var s = value.toString()
        // `Locale.ROOT` keeps '.' as the decimal separator regardless of device locale. For
        // example, 7.0E-4 is expanded to "0.0007000000", and with `decimals = 2` this becomes
        // "0.00".
        if (s.contains('e') || s.contains('E')) {
            s = String.format(java.util.Locale.ROOT, "%.10f", value)
        }
        // Truncation example: 1.2345f with `decimals = 2` gives "1.2345", with `dot = 1`, so
        // `substring(0, 4)` = "1.23". 1.999f yields "1.99", and 1.5f with `decimals = 3` stays
        // "1.5" because the end index is capped at the string length.
        val dot = s.indexOf('.')
        if (dot < 0) s + "." + "0".repeat(decimals)
        else s.substring(0, (dot + decimals + 1).coerceAtMost(s.length))
    }
