/*
 * Builds settings-style list rows for Jetpack Compose. A private scaffold lays out a leading slot,
 * a title column with an optional badge and description, and a trailing slot. The navigation,
 * date, switch, action, value and dropdown rows differ mainly in their trailing content and in
 * what a tap does, and several resolve alias parameters before calling the scaffold. The slider
 * row draws its own track and maps touch x to a value, optionally snapped by dsQuantize. The
 * swipe-delete row slides content over a delete button using an Animatable offset and two crossing
 * flags shared with small top-level helpers.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.max
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.coerceIn
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.ranges.coerceAtLeast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared layout for every row here except the slider and swipe rows: an optional leading slot, a
 * weighted column holding the title (plus an optional badge) and the description, and an optional
 * trailing slot that receives the RowScope. The row becomes clickable, and shows a pressed tint,
 * only when onClick is non-null. Callers that pass null, such as the action and value rows, get a
 * static row. A null hapticOnClick skips the vibration but still runs onClick.
 */
@Composable
private fun DsRowScaffold(
    title: String,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
    hapticOnClick: DsHapticType? = DsHapticType.VirtualKey,
    leading: @Composable (() -> Unit)? = null,
    trailing: @Composable (RowScope.() -> Unit)? = null,
) {
    val haptic = rememberDsHaptic()
    // One interaction source feeds both clickable and the pressed-state read below, so the tint
    // follows real presses while the default indication is turned off.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val hPad = if (compact) DsRowMetric.hPaddingCompact else DsRowMetric.hPadding
    // Null and empty descriptions both select the single-line minimum height. The same
    // isNullOrEmpty test decides further down whether the description text is drawn, so height and
    // content stay in step.
    val minH = if (desc.isNullOrEmpty()) DsRowMetric.heightSingle else DsRowMetric.heightTwoLine
    // The pressed tint is textTitle at 6% alpha and appears only on clickable rows. Disabled rows
    // are rendered at 48% opacity but stay in the layout at full size.
    var rowMod = modifier
        .fillMaxWidth()
        .heightIn(min = minH)
        .background(
            if (pressed && onClick != null) DsColor.textTitle.copy(alpha = 0.06f) else Color.Transparent,
        )
        .alpha(if (enabled) 1f else 0.48f)
    // clickable is attached only when there is a handler. Passing enabled through makes a disabled
    // row ignore taps and press states while keeping its layout.
    if (onClick != null) {
        rowMod = rowMod.clickable(
            interactionSource = src,
            indication = null,
            enabled = enabled,
            onClick = {
                hapticOnClick?.let { haptic(it) }
                onClick()
            },
        )
    }
    // Horizontal padding follows compact (hPaddingCompact vs hPadding). Vertical padding is a
    // fixed 10dp, added inside the minimum height chosen above.
    Row(
        modifier = rowMod.padding(horizontal = hPad, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // leading gets no spacing of its own, so any gap between it and the title has to come from
        // the leading content.
        leading?.invoke()
        // weight(1f) gives the text column whatever width leading and trailing leave over. Long
        // titles therefore wrap, up to two lines, instead of pushing the trailing content off the
        // row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 1.dp else 2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DsText(
                    text = title,
                    style = DsType.rowTitle.copy(color = DsColor.textTitle),
                    maxLines = 2,
                )
                // A non-null badgeText, even an empty one, adds the 6dp gap and a Primary badge
                // after the title.
                if (badgeText != null) {
                    Spacer(Modifier.width(6.dp))
                    DsBadge(text = badgeText, kind = DsBadgeKind.Primary)
                }
            }
            // The description is capped at three lines with an ellipsis, while the title has a
            // two-line cap and no overflow setting.
            if (!desc.isNullOrEmpty()) {
                DsText(
                    text = desc,
                    style = DsType.rowDesc,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // trailing runs inside this Row's scope, so trailing content can use RowScope modifiers
        // such as weight or align.
        trailing?.invoke(this)
    }
}

/**
 * Tile for a row's leading slot. It clips the content into an iconSize square with iconRadius
 * corners over primarySoft, and centers the content inside.
 */
@Composable
fun DsRowIcon(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .size(DsRowMetric.iconSize)
            .clip(RoundedCornerShape(DsRowMetric.iconRadius))
            .background(DsColor.primarySoft),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Trailing value label shared by several rows. A blank value (empty or whitespace only) shows
 * placeholder in the placeholder color; anything else shows in textBody color. Width is capped at
 * 170dp and the text kept to one line with an ellipsis, so a long value cannot crowd out the title
 * column.
 */
@Composable
private fun DsRowValueText(value: String, placeholder: String = "未设置", modifier: Modifier = Modifier) {
    DsText(
        text = value.ifBlank { placeholder },
        style = DsType.body.copy(
            color = if (value.isBlank()) DsColor.textPlaceholder else DsColor.textBody,
            fontSize = 14.sp,
            fontWeight = FontWeight.W600
        ),
        modifier = modifier.widthIn(max = 170.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Downward V inside a 12dp box: two round-capped lines meet at the horizontal center, 68% of the
 * way down, with a stroke 12% of the box width.
 */
@Composable
private fun DsChevronDown(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(12.dp)) {
        val stroke = size.width * 0.12f
        drawLine(color, Offset(size.width * 0.12f, size.height * 0.34f), Offset(size.width * 0.50f, size.height * 0.68f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.50f, size.height * 0.68f), Offset(size.width * 0.88f, size.height * 0.34f), stroke, StrokeCap.Round)
    }
}

/**
 * Right-pointing chevron sized by DsRowMetric.chevronSize. The tip sits at 78% of the width and
 * halfway down, and the arms start at 25% of the width, at 12% and 88% of the height.
 */
@Composable
private fun DsChevronRight(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(DsRowMetric.chevronSize)) {
        // Stroke scales with the icon but never gets thinner than 1dp.
        val stroke = max(size.width * 0.14f, 1.dp.toPx())
        drawLine(color, Offset(size.width * 0.25f, size.height * 0.12f), Offset(size.width * 0.78f, size.height * 0.50f), stroke, StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.78f, size.height * 0.50f), Offset(size.width * 0.25f, size.height * 0.88f), stroke, StrokeCap.Round)
    }
}

/**
 * Navigation row that shows an optional value followed by a right chevron and calls onClick on a
 * tap. The alias parameters let screens use other names; they are resolved before anything reaches
 * the scaffold.
 */
@Composable
fun DsNavRow(
    title: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    value: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    // Other names screens pass the title and description under.
    label: String? = null,
    description: String? = null,
    subtitle: String? = null,
) {
    // label replaces title whenever it is non-null, even when it is an empty string.
    val title = label ?: title
    // The first non-null of desc, description and subtitle wins. An empty desc still wins and the
    // scaffold then shows no description, e.g. desc = "" with subtitle = "x" gives a single-line
    // row.
    val desc = desc ?: description ?: subtitle
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = onClick,
        leading = leading,
        trailing = {
            if (!value.isNullOrEmpty()) {
                // The value and its 6dp gap appear only for a non-empty value; otherwise the
                // chevron sits alone at the end.
                DsRowValueText(value)
                Spacer(Modifier.width(6.dp))
            }
            DsChevronRight(color = DsColor.textHelper)
        }
    )
}

/**
 * A row for a "YYYY-MM-DD" date: shows [value] (or [placeholder]) and opens the date wheel on tap,
 * starting from the current value or today. The picked date comes back in the same format.
 */
@Composable
fun DsDatePickerRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "未设置",
    desc: String? = null,
    enabled: Boolean = true,
) {
    // Dialog visibility is local to this row. The date itself belongs to the caller and only comes
    // back through onChange.
    var open by remember { mutableStateOf(false) }
    // Recomputed on every recomposition: value is trimmed and parsed as an ISO date, and a blank
    // or unparsable value seeds the wheel with today.
    val initial = runCatching { java.time.LocalDate.parse(value.trim()) }.getOrNull() ?: java.time.LocalDate.now()
    DsRowScaffold(
        title = label,
        modifier = modifier,
        desc = desc,
        enabled = enabled,
        onClick = { open = true },
        trailing = {
            DsRowValueText(value, placeholder)
            Spacer(Modifier.width(6.dp))
            DsChevronRight(DsColor.textHelper)
        },
    )
    // The dialog is always composed and is driven by visible, so it stays in the tree while
    // closed.
    DsDatePickerDialog(
        visible = open,
        onDismissRequest = { open = false },
        initialYear = initial.year,
        initialMonth = initial.monthValue,
        initialDay = initial.dayOfMonth,
        onResult = { y, m, d ->
            onChange("%04d-%s-%s".format(y, dsPadded2(m), dsPadded2(d)))
            open = false
        },
    )
}

/**
 * Row with a trailing switch. Both a tap anywhere on the row and a tap on the switch report a new
 * state to onCheckedChange. The row keeps no checked state of its own, so it only changes when the
 * caller passes a new checked.
 */
@Composable
fun DsSwitchRow(
    title: String = "",
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    // Other names screens pass the title and description under.
    label: String? = null,
    description: String? = null,
    hint: String? = null,
) {
    // Aliases resolve as in DsNavRow: a non-null label replaces title, and the first non-null of
    // desc, description and hint is used.
    val title = label ?: title
    val desc = desc ?: description ?: hint
    // Keyed on checked and the callback, so the lambda is rebuilt whenever either changes and
    // always sends the negation of the latest checked rather than a remembered one.
    val onRowClick = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = onRowClick,
        leading = leading,
        trailing = {
            DsSwitch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled
            )
        }
    )
}

/**
 * Row whose only tappable part is the pill button on the right. The scaffold gets onClick = null,
 * so the row has no press tint and no row-wide tap. enabled goes to both the scaffold, which fades
 * the row, and the button, which stops reacting.
 */
@Composable
fun DsActionRow(
    title: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    destructive: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = null,
        leading = leading,
        trailing = {
            DsInlineActionButton(
                label = actionLabel,
                enabled = enabled,
                destructive = destructive,
                onClick = onAction
            )
        }
    )
}

/**
 * Pill button used by DsActionRow. destructive switches text, fill and border from the primary
 * palette to the error palette together.
 */
@Composable
private fun DsInlineActionButton(
    label: String,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    val haptic = rememberDsHaptic()
    val shape = RoundedCornerShape(12.dp)
    val textColor = when {
        destructive -> DsColor.errorText
        else -> DsColor.primary
    }
    val fillColor = when {
        destructive -> DsColor.errorSoft
        else -> DsColor.primarySoft
    }
    val borderColor = when {
        destructive -> DsColor.error
        else -> DsColor.primary
    }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // clip comes before background and border so both follow the 12dp rounded shape. padding comes
    // after clickable, so the 14dp sides are part of the touch area. Pressed-fill example: a fill
    // alpha of 0.5 becomes 0.8, and any alpha of 0.625 or more is capped at 1.
    Box(
        modifier = Modifier
            .height(36.dp)
            .clip(shape)
            // While pressed, the fill is made more opaque instead of showing a ripple.
            .background(if (pressed) fillColor.copy(alpha = (fillColor.alpha * 1.6f).coerceAtMost(1f)) else fillColor)
            .border(1.dp, borderColor, shape)
            .alpha(if (enabled) 1f else 0.6f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
            ) {
                // The VirtualKey haptic plays before onClick runs.
                haptic(DsHapticType.VirtualKey)
                onClick()
            }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        DsText(
            text = label,
            style = DsType.badge.copy(color = textColor, fontSize = 13.sp),
            maxLines = 1,
        )
    }
}

/** 只显示标题和当前值的行。 */
@Composable
fun DsValueRow(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    placeholder: String = "未设置",
    leading: @Composable (() -> Unit)? = null,
) {
    // Arguments are positional up to onClick, so their order must match DsRowScaffold's parameter
    // list. The null in seventh place is onClick, which leaves this row without a tap or press
    // tint.
    DsRowScaffold(
        title,
        modifier,
        desc,
        badgeText,
        enabled,
        compact,
        null,
        leading = leading,
        trailing = { DsRowValueText(value = value, placeholder = placeholder) },
    )
}

// ─────────────────────────────────────────────────────────────────────
// DsDropdownRow —— Popup + 智能翻转
// ─────────────────────────────────────────────────────────────────────

@Composable
fun DsDropdownRow(
    title: String = "",
    options: List<DsPickerOption>,
    selectedValue: String = "",
    onSelect: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    placeholder: String = "未设置",
    menuMaxHeight: Dp = 240.dp,
    leading: (@Composable () -> Unit)? = null,
    // Other names screens pass the title, selection, callback and description under.
    label: String? = null,
    selected: String? = null,
    selectedKey: String? = null,
    onSelected: ((String) -> Unit)? = null,
    onSelectedChange: ((String) -> Unit)? = null,
    description: String? = null,
    hint: String? = null,
) {
    // Aliases resolve before anything else: label over title; selected, then selectedKey, over
    // selectedValue; onSelected, then onSelectedChange, over onSelect; desc, then description,
    // then hint. A non-null alias wins even when it is empty.
    val title = label ?: title
    val selectedValue = selected ?: selectedKey ?: selectedValue
    val onSelect = onSelected ?: onSelectedChange ?: onSelect
    val desc = desc ?: description ?: hint
    // expanded is local. The popup exists only while it is true, and every way out (outside tap,
    // back press, item pick) sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    // Label of the first option whose value equals the selection. No match, or an empty options
    // list, gives an empty string, which DsRowValueText then replaces with placeholder.
    val selectedLabel = options.firstOrNull { it.value == selectedValue }?.label.orEmpty()

    val haptic = rememberDsHaptic()
    val density = LocalDensity.current
    // Screen height in px taken from the configuration. It is compared below with the row's
    // position in the window.
    val screenHeightPx = with(density) {
        LocalConfiguration.current.screenHeightDp.dp.toPx()
    }

    // 测量行在窗口中的位置与高度（用于判断上下翻）
    var menuTopY by remember { mutableStateOf(0f) }
    // menuTopY and menuHeightPx hold the row's window y and its measured height, not the menu's.
    // Both start at 0 until the first layout pass reports them.
    var menuHeightPx by remember { mutableStateOf(0) }

    // 翻转阈值：行下方剩余空间小于 240dp 的 60% → 上翻
    val flipUpThreshold = with(density) { 240.dp.toPx() * 0.6f }
    val availableBelow = screenHeightPx - (menuTopY + menuHeightPx)
    // Example: on an 800dp screen, a 64dp row at y = 600dp leaves 136dp below, which is under
    // 144dp, so the menu opens upward. The same row at y = 500dp leaves 236dp and opens downward.
    val openUpward = availableBelow < flipUpThreshold

    val menuShape = dsContinuousShape(20.dp)
    val menuBackground = DsColor.surface95
    val menuBorderColor = DsElevation.surfaceBorderColor()

    // This wrapper, not the scaffold, is measured for the flip test and serves as the Popup's
    // anchor. The caller's modifier goes on the scaffold inside it.
    Box(
        Modifier
            .fillMaxWidth()
            .onSizeChanged { menuHeightPx = it.height }
            .onGloballyPositioned { coords -> menuTopY = coords.positionInWindow().y },
    ) {
        DsRowScaffold(
            title = title,
            modifier = modifier,
            desc = desc,
            badgeText = badgeText,
            enabled = enabled,
            compact = compact,
            onClick = { expanded = true },
            leading = leading,
            trailing = {
                DsRowValueText(selectedLabel, placeholder)
                Spacer(Modifier.width(6.dp))
                DsChevronDown(DsColor.textHelper)
            },
        )

        // The Popup is composed only while expanded, so its scroll position and the per-item
        // interaction sources are created afresh each time the menu opens.
        if (expanded) {
            // The popup is aligned to the wrapper and shifted by one row height. Downward,
            // TopStart plus the height puts the menu's top at the row's bottom edge. Upward,
            // BottomStart minus the height puts the menu's bottom at the row's top edge.
            Popup(
                alignment = if (openUpward) Alignment.BottomStart else Alignment.TopStart,
                offset = IntOffset(
                    0,
                    if (openUpward) -menuHeightPx else menuHeightPx,
                ),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                ),
            ) {
                // The menu width stays between 160dp and 300dp regardless of the row's width.
                // dsShadow comes before clip in the chain, and background and border use the same
                // menuShape.
                Box(
                    Modifier
                        .widthIn(min = 160.dp, max = 300.dp)
                        .dsShadow(DsShadowLevel.Float, menuShape)
                        .clip(menuShape)
                        .background(menuBackground)
                        .border(DsElevation.hairline, menuBorderColor, menuShape),
                ) {
                    // Height is capped at menuMaxHeight and the column scrolls past it. The cap
                    // comes before padding, so the 8dp inner padding counts inside the cap.
                    Column(
                        modifier = Modifier
                            .heightIn(max = menuMaxHeight)
                            .verticalScroll(rememberScrollState())
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Every option whose value equals selectedValue is marked selected, so
                        // duplicate values are highlighted together, while the row label comes
                        // from the first of them.
                        options.forEach { option ->
                            val isSelected = option.value == selectedValue
                            val itemSource = remember { MutableInteractionSource() }
                            val isPressed by itemSource.collectIsPressedAsState()

                            // Selection wins over press: a selected item keeps primarySoft while
                            // pressed, and only unselected items show bgPress.
                            val bg = when {
                                isSelected -> DsColor.primarySoft
                                isPressed -> DsColor.bgPress
                                else -> Color.Transparent
                            }
                            val checkColor = DsColor.primary
                            val textColor = if (isSelected) DsColor.primary else DsColor.textTitle

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(bg)
                                    .clickable(
                                        interactionSource = itemSource,
                                        indication = null,
                                    ) {
                                        // A pick plays the haptic, reports option.value and then
                                        // collapses the menu. onSelect runs even when the picked
                                        // value is already the selected one.
                                        haptic(DsHapticType.TextHandleMove)
                                        onSelect(option.value)
                                        expanded = false
                                    }
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DsText(
                                    text = option.label,
                                    style = DsType.body.copy(
                                        color = textColor,
                                        fontWeight = if (isSelected) FontWeight.W600 else FontWeight.W500,
                                        fontSize = 14.sp,
                                    ),
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                if (isSelected) {
                                    Spacer(Modifier.width(8.dp))
                                    // 选中项的对勾
                                    Canvas(Modifier.then(Modifier.Companion.size(14.dp))) {
                                        val sw = size.width
                                        drawLine(
                                            color = checkColor,
                                            start = Offset(sw * 0.08f, sw * 0.55f),
                                            end = Offset(sw * 0.38f, sw * 0.85f),
                                            strokeWidth = sw * 0.18f,
                                            cap = StrokeCap.Round,
                                        )
                                        drawLine(
                                            color = checkColor,
                                            start = Offset(sw * 0.38f, sw * 0.85f),
                                            end = Offset(sw * 0.94f, sw * 0.18f),
                                            strokeWidth = sw * 0.18f,
                                            cap = StrokeCap.Round,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A titled slider row with a value label, an optional badge, a track and an edit dialog.
 */
@Composable
fun DsSliderRow(
    title: String, value: Float, onValueChange: (Float) -> Unit, valueRange: ClosedFloatingPointRange<Float>, modifier: Modifier = Modifier, desc: String? = null, steps: List<Float> = emptyList(), unit: String = "", decimals: Int = 0, editable: Boolean = true, enabled: Boolean = true, badgeText: String? = null, onValueChangeFinished: (() -> Unit)? = null
) {
    // Snapped value handed to the number dialog as its start value. With no steps, dsQuantize
    // returns value unchanged.
    val quantizedValue = dsQuantize(value, steps)
    // The tap handler's pointerInput restarts only when enabled, valueRange or hasSteps change.
    // Reading value through this updated state lets that long-lived handler compare against the
    // latest value instead of the one it started with.
    val currentValue by rememberUpdatedState(value)
    val hasSteps = steps.isNotEmpty()
    val haptic = rememberDsHaptic()
    val showEditDialogState = remember { mutableStateOf(false) }
    var showEditDialog by showEditDialogState

    // A non-positive span falls back to 1 so the fraction math stays defined
    val span = (valueRange.endInclusive - valueRange.start)
        .takeIf { it > 0f } ?: 1f
    // Value under the finger while dragging; NaN when no drag is in progress
    var pendingError by remember { mutableFloatStateOf(Float.NaN) }
    val mapped = value
    // Outside a drag, the thumb and label follow value. During a drag they follow the raw finger
    // position, and the label shows that position snapped to steps.
    val renderValue = if (pendingError.isNaN()) mapped else pendingError
    val displayValue = dsQuantize(renderValue, steps)

    // Thumb position as a 0..1 fraction of the range. Example: range 0..200 and value 50 give
    // 0.25, while values outside the range pin to 0 or 1.
    val target = ((renderValue - valueRange.start) / span).coerceIn(0f, 1f)

    val dividerColor = DsColor.divider
    val primary = DsColor.primary
    val surfaceColor = DsColor.surface
    val textBodyColor = DsColor.textBody

    // The disabled state fades the whole column to 45%, and both pointer handlers below return
    // early, so nothing on the track reacts to touch.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = DsRowMetric.hPadding)
            .padding(top = 12.dp, bottom = 14.dp)
    ) {
        if (desc != null) {
            DsText(desc, DsType.rowDesc, Modifier.padding(bottom = 4.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(
                text = title, style = DsType.helper.copy(
                    color = textBodyColor, fontWeight = FontWeight.W600
                ), modifier = Modifier.weight(1f), maxLines = 2
            )
            if (badgeText != null) {
                Spacer(Modifier.width(6.dp))
                DsBadge(badgeText, DsBadgeKind.Primary)
            }
            Spacer(Modifier.width(8.dp))
            val editableSource = remember { MutableInteractionSource() }
            val isEditablePressed by editableSource.collectIsPressedAsState()
            val bgPress = DsColor.bgPress
            // Value label that opens the edit dialog only when editable and enabled. The pressed
            // tint only shows when editable, and a disabled label has no clickable to press.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (!isEditablePressed || !editable) Color.Transparent else bgPress)
                    .then(
                        if (editable && enabled) Modifier.clickable(
                            interactionSource = editableSource, indication = null
                        ) { showEditDialog = true }
                        else Modifier
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                DsText(
                    text = "${formatDsNumber(displayValue, decimals)}$unit",
                    style = DsType.sliderValue,
                    maxLines = 1
                )
            }
        }

        // The touch area spans the full width. Drags and taps are handled by two separate
        // pointerInput blocks with the same keys.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .padding(top = 4.dp)
                .pointerInput(enabled, valueRange, hasSteps) {
                    // A disabled slider installs no drag handler. Because enabled is a key,
                    // enabling it later restarts this block and installs one.
                    if (!enabled) return@pointerInput
                    var lastEmitted = Float.NaN
                    // Turns an x position into a value over the full box width, clamped to the
                    // range, and emits it. Example: range 0..1, steps [0, 0.5, 1], width 200px and
                    // x = 130 give 0.65, snapped to 0.5. Further moves that stay strictly between
                    // 0.25 and 0.75 snap to 0.5 again and emit nothing.
                    fun emitAt(x: Float) {
                        val valueAtTouch = valueRange.start + span * (x / size.width.toFloat()).coerceIn(0f, 1f)
                        pendingError = valueAtTouch
                        if (hasSteps) {
                            val steppedActual = dsQuantize(valueAtTouch, steps)
                            // lastEmitted starts as NaN, so the first position of each drag always
                            // emits and ticks. Later positions emit only when the snapped value
                            // moves by at least 0.001.
                            if (lastEmitted.isNaN() || abs(steppedActual - lastEmitted) >= 0.001f) {
                                lastEmitted = steppedActual
                                haptic(DsHaptic.Tick)
                                onValueChange(steppedActual)
                            }
                        } else {
                            // Without steps, every drag event is forwarded raw, with no haptic.
                            onValueChange(valueAtTouch)
                        }
                    }
                    // Shared by drag end and drag cancel. It plays Release only when steps exist,
                    // reports onValueChangeFinished, and clears both the drag value and
                    // lastEmitted so the next drag starts fresh.
                    fun finishDrag() {
                        if (hasSteps) {
                            haptic(DsHaptic.Release)
                        }
                        onValueChangeFinished?.invoke()
                        pendingError = Float.NaN
                        lastEmitted = Float.NaN
                    }
                    // Consuming each change keeps other pointer handlers from acting on the same
                    // horizontal movement.
                    detectHorizontalDragGestures(
                        onDragStart = { offset -> emitAt(offset.x) },
                        onDragEnd = { finishDrag() },
                        onDragCancel = { finishDrag() },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            emitAt(change.position.x)
                        }
                    )
                }
                .pointerInput(enabled, valueRange, hasSteps) {
                    if (!enabled) return@pointerInput
                    // A tap without a drag jumps the value straight to the touched position.
                    detectTapGestures { offset ->
                        val valueAtTouch = valueRange.start + span * (offset.x / size.width.toFloat()).coerceIn(0f, 1f)
                        if (hasSteps) {
                            val steppedActual = dsQuantize(valueAtTouch, steps)
                            // With steps, a tap on the step that is already selected emits no
                            // value but still plays Release and calls onValueChangeFinished. The
                            // 0.0001 tolerance compares two snapped values.
                            if (abs(steppedActual - dsQuantize(currentValue, steps)) >= 0.0001f) {
                                haptic(DsHaptic.Tick)
                                onValueChange(steppedActual)
                            }
                            haptic(DsHaptic.Release)
                        } else {
                            onValueChange(valueAtTouch)
                        }
                        onValueChangeFinished?.invoke()
                        // Clears any drag value that is still set, so the thumb goes back to
                        // following value.
                        pendingError = Float.NaN
                    }
                }
        ) {
            val trackHeight = 6.dp
            val thumbRadius = 12.dp
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(34.dp)
            ) {
                // The track is inset by the thumb radius at both ends, so a thumb at fraction 0 or
                // 1 stays fully inside the canvas. Example: a 300px canvas with a 36px thumb
                // radius gives a track that starts at 36px and is 228px wide, and fraction 0.5
                // puts the thumb center at 150px.
                val centerY = size.height / 2f
                val thumbRadiusPx = thumbRadius.toPx()
                val trackLeft = thumbRadiusPx
                val trackWidth = size.width - thumbRadiusPx * 2f
                val trackThickness = trackHeight.toPx()
                val cornerRadius = CornerRadius(trackThickness / 2f)

                drawRoundRect(
                    color = dividerColor,
                    topLeft = Offset(trackLeft, centerY - trackThickness / 2f),
                    size = Size(trackWidth, trackThickness),
                    cornerRadius = cornerRadius
                )
                // Filled segment from the left end of the track to the thumb, its width scaled by
                // target.
                drawRoundRect(
                    color = primary,
                    topLeft = Offset(trackLeft, centerY - trackThickness / 2f),
                    size = Size(trackWidth * target, trackThickness),
                    cornerRadius = cornerRadius
                )

                val thumbX = trackLeft + trackWidth * target
                // The thumb is a surface-colored disc with a 3dp primary ring drawn after it, so
                // the ring sits on top.
                drawCircle(
                    color = surfaceColor, radius = thumbRadiusPx, center = Offset(thumbX, centerY)
                )
                drawCircle(
                    color = primary,
                    radius = thumbRadiusPx,
                    center = Offset(thumbX, centerY),
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }
        // The dialog starts from the snapped value, and its result is snapped again before
        // onValueChange. Only onDismissRequest clears showEditDialog.
        DsNumberEditDialog(showEditDialog,
            onDismissRequest = { showEditDialog = false },
            title = title,
            currentValue = quantizedValue,
            valueRange = valueRange,
            decimals = decimals,
            unit = unit,
            onResult = { finalValue ->
                onValueChange(dsQuantize(finalValue, steps))
            })
    }
}

// Slider-row helpers: canvas drawing for the slider track and thumb, and the
// helpers that snap a raw value to the nearest step and find a step's index.

/** 绘制滑块轨道、已选中段以及带描边的滑块圆点。 */
private fun DrawScope.drawDsSliderTrack(
    trackHeight: Dp,
    thumbRadius: Dp,
    trackColor: Color,
    activeColor: Color,
    fraction: Float,
    thumbColor: Color,
) {
    val centerY = size.height / 2f
    val trackPx = trackHeight.toPx()
    val thumbPx = thumbRadius.toPx()
    val halfTrack = trackPx / 2f
    val top = centerY - halfTrack
    drawRoundRect(
        color = trackColor,
        topLeft = Offset(0f, top),
        size = Size(size.width, trackPx),
        cornerRadius = CornerRadius(halfTrack, halfTrack),
    )
    drawRoundRect(
        color = activeColor,
        topLeft = Offset(0f, top),
        size = Size((size.width * fraction).coerceAtLeast(0f), trackPx),
        cornerRadius = CornerRadius(halfTrack, halfTrack),
    )
    val thumbX = size.width * fraction
    drawCircle(
        color = thumbColor,
        radius = thumbPx,
        center = Offset(thumbX, centerY),
    )
    drawCircle(
        color = activeColor,
        radius = thumbPx,
        center = Offset(thumbX, centerY),
        style = Stroke(width = 2.dp.toPx()),
    )
}

/** 将原始值吸附到最近的 snap 档位（无档位时原样返回）。 */
fun dsQuantize(raw: Float, steps: List<Float>): Float {
    if (steps.isEmpty()) return raw
    // minBy keeps the first of equally near steps, so steps [0, 10, 20] map 14 to 10, and map 15
    // to 10 as well. The steps do not need to be sorted.
    return steps.minBy { abs(it - raw) }
}

/** 返回当前值所在的档位索引（无档位时返回 -1，未匹配到档位时返回 0）。 */
fun dsStepIndex(quantized: Float, steps: List<Float>): Int {
    if (steps.isEmpty()) return -1
    // Matches within 1e-6 rather than by exact equality. Example: steps [0, 10, 20] give index 1
    // for 10, and index 0 both for 12 and for 0.
    val idx = steps.indexOfFirst { abs(it - quantized) < 1e-6f }
    return if (idx < 0) 0 else idx
}

/** 横滑删除容器：支持水平拖动露出删除按钮、松手自动回弹。 */
@Composable
fun DsSwipeDeleteRow(
    rowKey: Any?,
    onRequestDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val haptic = rememberDsHaptic()
    val scope = rememberCoroutineScope()
    // Keyed on rowKey, like both crossing flags, so a different item shown in this slot starts
    // closed with cleared flags instead of inheriting the previous offset.
    val offset = remember(rowKey) { Animatable(0f) }
    // revealCrossed 跟踪 |offset| 是否越过 0.48 * revealWidthPx 阈值，
    // 每次跨越时触发一次 haptic（TextHandleMove）。
    val revealCrossed = remember(rowKey) { mutableStateOf(false) }
    // deleteCrossed 跟踪 |offset| ≥ deleteTriggerPx 这一跨线状态，跨线时只触发一次 requestDelete。
    val deleteCrossed = remember(rowKey) { mutableStateOf(false) }
    // Holds the container's measured width in px, set from onSizeChanged. It starts at 1 so the
    // thresholds below are defined before the first measure.
    val actionWidthPx = remember { mutableStateOf(1f) }
    val deleteSlotWidthDp = 60.dp
    val safetySlotWidthDp = 12.dp
    val deleteSlotWidthPx = with(density) { deleteSlotWidthDp.toPx() }
    val safetySlotWidthPx = with(density) { safetySlotWidthDp.toPx() }
    // Resting open distance: the 60dp button slot plus a 12dp gap, 72dp in all.
    val revealWidthPx = deleteSlotWidthPx + safetySlotWidthPx
    val deleteActionWidthMinPx = with(density) { 132.dp.toPx() }
    // Drag distance that triggers a delete: 132dp plus the reveal width (204dp), kept between 72%
    // and 86% of the row width. Example: a 360dp row allows 259.2dp to 309.6dp, so the trigger is
    // 259.2dp; a 200dp row allows 144dp to 172dp, so the trigger is 172dp.
    val deleteTriggerPx = (deleteActionWidthMinPx + revealWidthPx)
        .coerceAtLeast(readActionWidth(actionWidthPx) * 0.72f)
        .coerceAtMost(readActionWidth(actionWidthPx) * 0.86f)
    // The furthest the content can slide left: the row width less 16dp, but never less than the
    // reveal width. That is 344dp for a 360dp row.
    val maxDragPx = (readActionWidth(actionWidthPx) - with(density) { 16.dp.toPx() })
        .coerceAtLeast(revealWidthPx)
    // A damping ratio under 1 gives a bouncy settle. This spring is used for every return to 0 or
    // to -revealWidthPx.
    val settleSpring = spring<Float>(dampingRatio = 0.52f, stiffness = 420f)
    val errorColor = DsColor.error
    val surfaceWhite = DsColor.surface
    val icon32DpPx = with(density) { 32.dp.toPx() }
    val shape = RoundedCornerShape(15.dp)

    // 删除按钮作为常驻背景层画在内容层之下，内容层只通过 offset 位移来露出按钮：
    //  • 删除按钮层用 `Box(matchParentSize, contentAlignment = CenterEnd)` 固定在右侧
    //  • content layer 用 `Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }`
    //    只改 placement 不改 layout
    //  • 按钮的 alpha 通过 graphicsLayer 随 offset 淡入
    //  • 未越过显示阈值时 `enabled=false` 禁止点击
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged {
                // Feeds actionWidthPx, which drives the trigger and max-drag values and, through
                // its key, restarts the drag handler. The 1px floor keeps the width positive.
                setActionWidth(actionWidthPx, it.width.toFloat().coerceAtLeast(1f))
            }
    ) {
        // 删除按钮常驻层（放在内容层之下）
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The button's width and alpha come from offset.value inside the layout and
            // graphicsLayer blocks, so they follow the drag through re-layout and redraw without
            // recomposing this Box.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(top = 8.dp, end = 16.dp, bottom = 8.dp)
                    .graphicsLayer {
                        alpha = revealAlpha(offset, revealWidthPx)
                    }
                    .layout { measurable, constraints ->
                        // 按当前 offset 算出按钮宽度，并强制 placeable 填满该宽度。
                        val widthPx = actionWidthPxNow(
                            offset,
                            revealWidthPx,
                            deleteTriggerPx,
                            deleteSlotWidthPx,
                            icon32DpPx,
                            safetySlotWidthPx,
                            actionWidthPx
                        )
                        // minWidth and maxWidth are both widthPx, so the content is measured at
                        // exactly that width whatever the incoming constraints are. The height
                        // comes from the child.
                        val minConstraints = constraints.copy(
                            minWidth = widthPx,
                            maxWidth = widthPx
                        )
                        val placeable = measurable.measure(minConstraints)
                        layout(widthPx, placeable.height) { placeable.placeRelative(0, 0) }
                    }
                    .clip(shape)
                    .background(errorColor)
                    .clickable(enabled = isRevealCrossed(revealCrossed)) {
                        // Tapping the revealed button requests the delete directly. The button
                        // accepts taps only while revealCrossed is true, which includes the
                        // resting open state at -revealWidthPx.
                        requestDelete(haptic, scope, onRequestDelete, revealCrossed, deleteCrossed, offset, settleSpring)
                    },
                contentAlignment = Alignment.Center
            ) {
                DsText(
                    text = "删除",
                    style = DsType.badge.copy(color = surfaceWhite, fontSize = 11.sp),
                    maxLines = 1
                )
            }
        }

        // 内容层：只被 offset 位移，不改 layout；默认盖在按钮之上
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .pointerInput(rowKey, readActionWidth(actionWidthPx)) {
                    // Keyed on rowKey and the measured width, so the gesture coroutine restarts
                    // with fresh maxDragPx and deleteTriggerPx values when the row is resized.
                    detectHorizontalDragGestures(
                        onDragStart = { haptic(DsHapticType.LongPress) },
                        onDragEnd = {
                            setDeleteCrossed(deleteCrossed, false)
                            scope.launch {
                                // 越过显示阈值时停在 -revealWidthPx，否则回弹到 0。
                                val target = if (isRevealCrossed(revealCrossed)) -revealWidthPx else 0f
                                // Example: a release at -40dp is past the 34.56dp reveal
                                // threshold, so the row settles open at -72dp; a release at -30dp
                                // springs back to 0.
                                offset.animateTo(target, settleSpring)
                            }
                        },
                        onDragCancel = {
                            setRevealCrossed(revealCrossed, false)
                            setDeleteCrossed(deleteCrossed, false)
                            scope.launch { offset.animateTo(0f, settleSpring) }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val currentOffset = offset.value
                            val next = (currentOffset + dragAmount).coerceIn(-maxDragPx, 0f)
                            // 仅当穿越 0.48 阈值时触发一次 haptic，避免拖动过程中反复振动。
                            val nowCrossed = kotlin.math.abs(next) >= 0.48f * revealWidthPx
                            if (nowCrossed != isRevealCrossed(revealCrossed)) {
                                // next is clamped to [-maxDragPx, 0], so the content only moves
                                // left. The reveal threshold is 48% of 72dp, i.e. 34.56dp. The
                                // flag follows the drag both ways, so the haptic plays on every
                                // crossing in either direction.
                                setRevealCrossed(revealCrossed, nowCrossed)
                                haptic(DsHapticType.TextHandleMove)
                            }
                            scope.launch { offset.snapTo(next) }
                            if (kotlin.math.abs(next) >= deleteTriggerPx && !isDeleteCrossed(deleteCrossed)) {
                                // The first time a drag passes deleteTriggerPx, the delete is
                                // requested at once, without waiting for release. requestDelete
                                // clears deleteCrossed and starts the spring back. Setting the
                                // flag to true again afterwards keeps later moves in the same drag
                                // from requesting again until drag end or cancel clears it.
                                setDeleteCrossed(deleteCrossed, true)
                                requestDelete(haptic, scope, onRequestDelete, revealCrossed, deleteCrossed, offset, settleSpring)
                                setDeleteCrossed(deleteCrossed, true)
                            }
                        }
                    )
                }
        ) {
            content()
        }
    }
}

/** 将 offset 映射到按钮实际像素宽度。 */
private fun actionWidthPxNow(
    offset: Animatable<Float, AnimationVector1D>,
    revealWidthPx: Float,
    deleteTriggerPx: Float,
    deleteSlotWidthPx: Float,
    icon32DpPx: Float,
    safetySlotWidthPx: Float,
    actionWidthPx: MutableState<Float>
): Int {
    // Button width in px from the drag distance. Below revealWidthPx it is the full 72dp reveal
    // width. From there it narrows linearly from the 60dp slot width to 32dp at deleteTriggerPx,
    // and it stays at 32dp beyond that. Example: with a trigger of 259.2dp, an offset of -165.6dp
    // gives progress (165.6 - 72) / 187.2 = 0.5 and a width of 46dp. Results are truncated to
    // whole px.
    val abs = -offset.value
    return if (kotlin.math.abs(offset.value) < revealWidthPx) {
        revealWidthPx.toInt()
    } else {
        // 在 [revealWidthPx, deleteTriggerPx] 区间内从 deleteSlotWidthPx 线性过渡到 icon32DpPx
        val progress = ((abs - revealWidthPx) / (deleteTriggerPx - revealWidthPx)).coerceIn(0f, 1f)
        (deleteSlotWidthPx + progress * (icon32DpPx - deleteSlotWidthPx)).toInt()
    }
}

private fun setRevealCrossed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads through these small wrappers during composition, such as the clickable enabled flag above,
 * make the calling composable recompose when the flag changes.
 */
private fun isRevealCrossed(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleteCrossed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDeleteCrossed(state: MutableState<Boolean>): Boolean = state.value

private fun readActionWidth(state: MutableState<Float>): Float = state.value

private fun setActionWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Handles a delete request in order: the ConfirmDeletion haptic, the caller's onRequestDelete,
 * both crossing flags cleared, and then a spring back to 0 launched in scope. The row does not
 * remove itself; what happens to the item is up to onRequestDelete.
 */
private fun requestDelete(
    haptic: (DsHapticType) -> Unit,
    scope: CoroutineScope,
    onRequestDelete: () -> Unit,
    revealCrossed: MutableState<Boolean>,
    deleteCrossed: MutableState<Boolean>,
    offset: Animatable<Float, AnimationVector1D>,
    spring: SpringSpec<Float>
) {
    haptic(DsHapticType.ConfirmDeletion)
    onRequestDelete()
    setRevealCrossed(revealCrossed, false)
    setDeleteCrossed(deleteCrossed, false)
    scope.launch { offset.animateTo(0f, spring) }
}

/** 透明度：offset 从 0 到 -revealWidthPx 映射到 0→1。 */
private fun revealAlpha(offset: Animatable<Float, AnimationVector1D>, revealWidthPx: Float): Float {
    // Example: with revealWidthPx at 72dp, an offset of -36dp gives 0.5, and at -72dp or further
    // it stays at 1 because of min.
    val abs = -offset.value
    return min(1f, abs / revealWidthPx)
}
