/*
 * Bridges the domain accessibility rules into Compose. ProvideDsA11y reads font scale, screen size
 * and the platform animation settings, resolves density, motion and screen-reader wording through
 * the domain policies, and publishes them as composition locals. The dsA11y modifier and the two
 * announcers read LocalDsA11y to word their spoken text, so they use whatever ProvideDsA11y placed
 * above them, or DsA11yConfig.default() when there is none. Smaller modifiers mark decorative
 * nodes, group focus, attach focus requesters, draw focus rings and enforce a minimum touch size,
 * and DsIconButton chains the touch-size, semantics and click modifiers into one button.
 */
package com.cyrovio.schedule.compose.uikit2

import android.animation.ValueAnimator
import android.content.Context
import android.provider.Settings
import android.view.View
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.core.domain.a11y.A11yRole
import com.cyrovio.schedule.core.domain.a11y.A11yState
import com.cyrovio.schedule.core.domain.a11y.DensityInputs
import com.cyrovio.schedule.core.domain.a11y.DensityPolicy
import com.cyrovio.schedule.core.domain.a11y.FocusOrder
import com.cyrovio.schedule.core.domain.a11y.MotionPolicy
import com.cyrovio.schedule.core.domain.a11y.MotionPolicyInput
import com.cyrovio.schedule.core.domain.a11y.ScreenReaderScript
import com.cyrovio.schedule.core.domain.a11y.ScreenReaderScripts
import com.cyrovio.schedule.core.domain.a11y.ScriptLocale

/** 语义属性 key：声明的 A11yRole 名（dsA11y 写入）。 */
val DsA11yRoleKey = SemanticsPropertyKey<String>("DsA11yRole")

/** 语义属性 key：dsA11y 写入的朗读文本。 */
val DsA11yScriptKey = SemanticsPropertyKey<String>("DsA11yScript")

/** 默认 local：无 ProvideDsA11y 时回落 DsA11yConfig.default()。 */
val LocalDsA11y = staticCompositionLocalOf { DsA11yConfig.default() }

/**
 * 密度 local：默认取 DsA11yConfig.default() 的密度。
 */
val LocalDsDensity = staticCompositionLocalOf { DsA11yConfig.default().density }

/**
 * 注入全局 a11y 配置。density 由 fontScale + 窗口宽高折叠；
 * motion 由平台动效是否关闭折叠（系统偏好 + 低端旗 + 电池），经 MotionPolicy 收口。
 */
@Composable
fun ProvideDsA11y(
    locale: ScriptLocale = ScriptLocale.Chinese,
    focusOrder: FocusOrder = remember { FocusOrder() },
    batterySaver: Boolean = false,
    lowEndDevice: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Font scale comes from the Compose density and screen size in dp from the configuration; a
    // rotation or a settings change yields new DensityInputs and so a fresh policy result.
    val densityScale = LocalDensity.current
    val config = LocalConfiguration.current
    val context = LocalContext.current
    // 平台 reduce-motion：ValueAnimator 全局关闭 / 动画缩放 0（a11y 系统偏好）。
    // 读失败回落不减动（保守不静默关动效）。
    val platformReduceMotion = platformReduceMotion(context)
    // isTablet is decided by width alone: a window 600 dp wide counts as a tablet and one 599 dp
    // wide does not.
    val densityInputs = DensityInputs(
        fontScale = densityScale.fontScale,
        widthDp = config.screenWidthDp.toFloat(),
        heightDp = config.screenHeightDp.toFloat(),
        isTablet = config.screenWidthDp >= 600,
    )
    // Cached against densityInputs, so DensityPolicy.resolve runs again only when remember sees a
    // key that is not equal to the previous one.
    val density = remember(densityInputs) { DensityPolicy.resolve(densityInputs) }
    // The platform flag is read again on every composition, but only a change in it or in one of
    // the two caller flags reaches MotionPolicy.
    val motion = remember(platformReduceMotion, batterySaver, lowEndDevice) {
        MotionPolicy.resolve(
            MotionPolicyInput(
                systemReduceMotion = platformReduceMotion,
                batterySaver = batterySaver,
                lowEndDevice = lowEndDevice,
            ),
        )
    }
    // The script depends only on locale, so switching locale rebuilds the wording used by every
    // dsA11y and announcer below.
    val script = remember(locale) { ScreenReaderScripts.of(locale) }
    val value = DsA11yConfig(density, motion, locale, script, focusOrder)
    // Both static locals get the same density object; because they are static, a new provided
    // value recomposes the whole content tree, not only the readers.
    CompositionLocalProvider(LocalDsA11y provides value, LocalDsDensity provides density, LocalDsMotion provides motion) { content() }
}

/**
 * 读平台 reduce-motion：ValueAnimator 全局关闭或 `Settings.Global.ANIMATOR_DURATION_SCALE`
 * 为 0 即视作减动。读取失败回落 false（不减动）。
 */
private fun platformReduceMotion(context: Context): Boolean {
    // runCatching guards the static call; if it throws, the result is false and the settings check
    // below still runs.
    val valueAnimatorsOff = runCatching { !ValueAnimator.areAnimatorsEnabled() }
        .getOrDefault(false)
    // A global animator switch-off returns early, so the settings value is not read at all.
    if (valueAnimatorsOff) return true
    // A missing setting defaults to 1f and a thrown exception also yields 1f, so both count as
    // normal motion.
    val scale = runCatching {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
    }.getOrDefault(1f)
    // Only zero or below counts as reduced: 0 gives true, while 0.5 and 1 give false.
    return scale <= 0f
}

/**
 * 语义化 modifier：声明 role/label/value/states/hint，写入 Compose 语义与朗读文本。
 * 原 role 名以 DsA11yRoleKey 写入，朗读文本以 DsA11yScriptKey 写入。
 *
 * A11yRole → Compose Role：Button/ImageButton→Button、CheckBox→Checkbox、Switch→Switch、
 * RadioButton→RadioButton、Tab→Tab、Image→Image、ComboBox/Picker→DropdownList；
 * 其余角色不设 Role（交 label/state 表达）。
 */
@Stable
@Composable
fun Modifier.dsA11y(
    role: A11yRole? = null,
    label: String? = null,
    value: String? = null,
    states: Set<A11yState> = emptySet(),
    hint: String? = null,
    heading: Boolean = false,
    live: LiveRegionMode? = null,
    replace: Boolean = false,
    increaseAction: (() -> Boolean)? = null,
    decreaseAction: (() -> Boolean)? = null,
    actions: List<DsA11yAction> = emptyList(),
    /** Same as [label], as the chart and list callers name it. */
    name: String? = null,
    /** false keeps the children's own semantics apart from this node's. */
    mergeDescendants: Boolean = true,
    /** Lets focus (keyboard, screen reader) stop on this element even when it is not clickable. */
    focusable: Boolean = false,
    /** Same as [live]. */
    liveRegion: LiveRegionMode? = null,
): Modifier {
    // Each alias yields to the primary parameter: label wins over name when both are given, and
    // live wins over liveRegion.
    val label = label ?: name
    val live = live ?: liveRegion
    val config = LocalDsA11y.current
    val script = config.script
    // 无障碍 actions：增大/减小 + 调用方自定义命名动作。
    // increase/decrease 经 remember 包为稳定 lambda，避免每次重组换 action 引用。
    val rememberedIncrease = increaseAction?.let {
        // The wrapper is remembered per caller lambda, so an unchanged increaseAction keeps the
        // same wrapper across recompositions, while a new lambda instance gets a new one.
        remember(it) { { it.invoke() } }
    }
    val rememberedDecrease = decreaseAction?.let {
        remember(it) { { it.invoke() } }
    }
    // The order is fixed: increase first, then decrease, then the caller's actions, and it is kept
    // when they become custom actions.
    val mergedActions = buildList {
        if (rememberedIncrease != null) add(DsA11yAction("增大", rememberedIncrease))
        if (rememberedDecrease != null) add(DsA11yAction("减小", rememberedDecrease))
        addAll(actions)
    }
    // The text is rebuilt on every composition; with no label, role, states, value or hint it is
    // empty and no contentDescription is written.
    val announcement = buildA11yText(script, role, label, value, states, hint)
    // The same state words appear both inside the announcement and as stateDescription; an empty
    // set leaves stateDescription unset.
    val scriptState = if (states.isEmpty()) null else script.stateWords(states)
    // The semantics block is cached on the values it reads; mergedActions is a fresh list each
    // time, so reuse depends on list equality of its DsA11yAction items.
    val props = remember(announcement, scriptState, role, heading, live, mergedActions) {
        { s: SemanticsPropertyReceiver ->
            if (announcement.isNotBlank()) {
                s.contentDescription = announcement
                // The same text is also stored under DsA11yScriptKey so it can be read back apart
                // from contentDescription.
                s[DsA11yScriptKey] = announcement
            }
            if (scriptState != null) s.stateDescription = scriptState
            // The raw enum name is stored for every role, including those with no matching Compose
            // Role.
            role?.let { s[DsA11yRoleKey] = it.name }
            // 有对应 Compose Role 的角色才设 role。
            role?.toComposeRole()?.let { s.role = it }
            if (heading) s.heading()
            if (live != null) s.liveRegion = live
            if (mergedActions.isNotEmpty()) {
                // 把 increase/decrease + 调用方 actions 注册为 Compose customActions，供读屏命名调用。
                s.customActions = mergedActions.map { da ->
                    CustomAccessibilityAction(da.label) { da.action() }
                }
            }
        }
    }
    // replace=true：用 clearAndSetSemantics 清掉子语义，只暴露自己的语义。
    // replace=false（默认）：合并子语义。
    val focusMod = if (focusable) Modifier.focusable() else Modifier
    // semantics and clearAndSetSemantics are called on the receiver; with replace, children's
    // semantics are dropped and mergeDescendants is ignored, otherwise mergeDescendants decides
    // whether they fold into this node.
    return if (replace) clearAndSetSemantics(props).then(focusMod) else semantics(mergeDescendants = mergeDescendants, properties = props).then(focusMod)
}

/**
 * 按 标签、角色、状态、值、提示 的顺序拼接朗读文本，跳过空白项。
 */
private fun buildA11yText(
    script: ScreenReaderScript,
    role: A11yRole?,
    label: String?,
    value: String?,
    states: Set<A11yState>,
    hint: String?,
): String {
    // Example: label "Save", role Button, no states, blank value and hint "opens dialog" give
    // three parts, "Save", the script's word for Button and "opens dialog", joined with a
    // full-width comma.
    val parts = ArrayList<String>()
    if (!label.isNullOrBlank()) parts.add(label)
    if (role != null) parts.add(script.roleWord(role))
    // The script turns the whole set into one piece of text, so several states still add a single
    // part.
    if (states.isNotEmpty()) parts.add(script.stateWords(states))
    if (!value.isNullOrBlank()) parts.add(value)
    if (!hint.isNullOrBlank()) parts.add(hint)
    return parts.joinToString("，")
}

/**
 * Roles without a match return null, and dsA11y then writes only DsA11yRoleKey and the spoken role
 * word.
 */
private fun A11yRole.toComposeRole(): Role? = when (this) {
    A11yRole.Button, A11yRole.ImageButton -> Role.Button
    A11yRole.CheckBox -> Role.Checkbox
    A11yRole.Switch -> Role.Switch
    A11yRole.RadioButton -> Role.RadioButton
    A11yRole.Tab -> Role.Tab
    A11yRole.Image -> Role.Image
    A11yRole.ComboBox, A11yRole.Picker -> Role.DropdownList
    else -> null
}

/**
 * 装饰：纯视觉元素，清除全部语义。
 */
@Stable
fun Modifier.dsDecorative(): Modifier = clearAndSetSemantics { }

/**
 * focus 顺序：容器 focusGroup（遍历容器内焦点）。
 */
@Stable
fun Modifier.dsFocusGroup(): Modifier = this.focusGroup()

/**
 * focus 程序聚焦：给控件配 FocusRequester，调用方 `requester.requestFocus()` 程序拉焦点
 * （如聚焦输入框）。
 */
@Stable
fun Modifier.dsFocusRequester(requester: FocusRequester): Modifier = this.focusRequester(requester)

/**
 * 焦点环：控件获焦时按 [shape] 画宽 focusRingWidth 的 [color] 描边；[enabled] 为 false 时原样返回。
 * 监听的是本 modifier 所在元素自身的焦点，环画在元素自身 shape 上。
 * 本 modifier 仅画环不注册点击。
 */
@Composable
fun Modifier.dsFocusRing(
    shape: Shape = DsShapes.card,
    color: Color = DsColor.primary,
    enabled: Boolean = true,
): Modifier {
    if (!enabled) return this
    // Focus is held in composition state, so the ring appears only after the focus callback flips
    // it and triggers a recomposition.
    var focused by remember { mutableStateOf(false) }
    val ringWidth = DsTokens2.focusRingWidth
    // remember 住回调，避免每次重组新建 lambda。
    val handler = remember { { state: FocusState -> focused = state.isFocused } }
    // The border is chained in only while focused; with enabled false the function returned
    // earlier, so no listener is attached.
    return this.onFocusChanged(handler).then(
        if (focused) Modifier.border(ringWidth, color, shape) else Modifier,
    )
}

/**
 * 触达：布局尺寸撑到至少 [minSize]（默认 minTouchTarget），内容居中放置。
 */
@Stable
fun Modifier.dsTouchTarget(minSize: Dp = DsTokens2.minTouchTarget): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Example: a 24 by 24 px child with minPx 48 gives a 48 by 48 layout with the child placed at
    // (12, 12); a child already larger keeps its size and offset 0, and odd differences round
    // down.
    val minPx = minSize.roundToPx()
    val w = maxOf(placeable.width, minPx)
    val h = maxOf(placeable.height, minPx)
    layout(w, h) { placeable.place((w - placeable.width) / 2, (h - placeable.height) / 2) }
}

/**
 * 读屏播报：返回一个 announce(text) 函数，调用时把文本经 View.announceForAccessibility
 * 推给读屏。View 经 LocalView.current 捕获；text 为空白时不播。
 */
@Composable
fun rememberDsAnnouncer(): (String) -> Unit {
    val view = LocalView.current
    // Keyed on the view, so a new host view yields a new function; blank text is dropped before it
    // reaches the view.
    return remember(view) {
        { text: String ->
            if (text.isNotBlank()) {
                @Suppress("DEPRECATION")
                view.announceForAccessibility(text)
            }
        }
    }
}

/**
 * 状态播报：调用方传 (text, failed)，failed 时用当前 ScreenReaderScript 附上 error 状态词。
 */
@Composable
fun rememberDsStatusAnnouncer(): (String, Boolean) -> Unit {
    val announce = rememberDsAnnouncer()
    val script = LocalDsA11y.current.script
    // Keyed on the announcer and the script, so a locale change above yields a new function that
    // words the error in the new script.
    return remember(announce, script) {
        { text: String, failed: Boolean ->
            val message = if (failed) {
                // 失败附 error 词
                script.join(listOf(text, script.stateWord(A11yState.Error)))
            } else {
                text
            }
            announce(message)
        }
    }
}

/**
 * 图标钮：给读屏 label + role + 不可用时的 Disabled 状态 + 最小触达尺寸。
 * dsA11y(replace = true) 清掉子语义，对外只有一个标签；子图标区域为装饰。
 */
@Stable
@Composable
fun DsIconButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 22.dp,
    role: A11yRole = A11yRole.Button,
    states: Set<A11yState> = emptySet(),
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    // dsTouchTarget 在外：布局撑到最小触达尺寸。
    val a11y = modifier.dsTouchTarget().dsA11y(
        role = role,
        label = label,
        // 不可用时追加 Disabled 状态
        states = states + if (enabled) emptySet() else setOf(A11yState.Disabled),
        replace = true, // 装饰容器自身语义盖住子语义
    )
    // The touch-size and semantics modifiers come first; clickable is added only when enabled, so
    // a disabled button keeps its label and Disabled state but has no click handler.
    val clickMod: Modifier = a11y.then(
        if (enabled) {
            Modifier.clickableNoRipple(interactionSource = interactionSource, onClick = onClick)
        } else {
            Modifier
        },
    )
    // The outer box takes the enlarged touch area and centers the icon box inside it.
    Box(
        modifier = clickMod,
        contentAlignment = Alignment.Center,
    ) {
        // The icon box is fixed at iconSize and stripped of semantics, so its content adds nothing
        // to what a screen reader hears.
        Box(modifier = Modifier.size(iconSize).dsDecorative(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/**
 * indication = null removes the visual press feedback while clickable still supplies click
 * handling and semantics; a null interactionSource is passed through to clickable as is.
 */
private fun Modifier.clickableNoRipple(
    interactionSource: MutableInteractionSource?,
    onClick: () -> Unit,
): Modifier = this.then(
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    ),
)
