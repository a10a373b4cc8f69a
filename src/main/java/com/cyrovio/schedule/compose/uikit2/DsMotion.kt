/*
 * Turns the motion decision held in LocalDsMotion into Compose animation specs, so that durations,
 * curves and reduced-motion handling come from one place. dsMotionToken resolves a token per
 * preset through MotionPolicy, and the enter/exit builders turn that token into tweens and
 * transition combinations; DsAnimatedVisibility and DsExpandable wrap AnimatedVisibility with
 * them. Shared-element motion works through a registry read from LocalDsSharedElements: sources
 * record their window bounds, DsSharedElementDriver pushes progress from 0 to 1 into it, and
 * dsSharedElementTransform reads the bounds and progress at layer time.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.cyrovio.schedule.core.domain.a11y.MotionToken

/** 读取系统与用户偏好后的动效决策。当前值总来自这里。 @see MotionPolicyDecision */
val LocalDsMotion = staticCompositionLocalOf {
    // With no provider, the decision resolves from MotionPolicyInput.Follow; since this is a
    // static local, providing a new decision recomposes the whole subtree below the provider.
    com.cyrovio.schedule.core.domain.a11y.MotionPolicy.resolve(
        com.cyrovio.schedule.core.domain.a11y.MotionPolicyInput.Follow,
    )
}

/** 共享元素注册表。页面需要实际位移时直接使用它。 @see DsSharedElementRegistry */
val LocalDsSharedElements = staticCompositionLocalOf { DsSharedElementRegistry() }

/**
 * Emphasized and Bouncy use explicit cubic curves; Bouncy's second control point has y 1.56, so
 * the value overshoots past the target before settling at 1.
 */
fun com.cyrovio.schedule.core.domain.a11y.EasingKind.toComposeEasing(): Easing = when (this) {
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Linear -> LinearEasing
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Standard -> FastOutSlowInEasing
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Emphasized -> CubicBezierEasing(0.2f, 0f, 0f, 1f)
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Decelerate -> LinearOutSlowInEasing
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Accelerate -> LinearEasing
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Bouncy -> CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)
    com.cyrovio.schedule.core.domain.a11y.EasingKind.Anticipate -> CubicBezierEasing(0.4f, 0f, 0.6f, 1f)
}

/**
 * 当前动效令牌。
 *
 * 动效决策改变时令牌会重新解析；动效参与者都应从这里取时长或曲线。 @see MotionToken
 */
@Composable
fun dsMotionToken(preset: DsMotionPreset): MotionToken {
    val decision = LocalDsMotion.current
    // Keyed on preset and decision, so the base token from preset.tokenName() is passed through
    // MotionPolicy.apply again only when one of them changes.
    return remember(preset, decision) {
        com.cyrovio.schedule.core.domain.a11y.MotionPolicy.apply(
            decision = decision,
            token = com.cyrovio.schedule.core.domain.a11y.MotionPolicy.token(preset.tokenName()),
        )
    }
}

/**
 * 当前动效的毫秒时长。
 *
 * 全局倍率和减弱动画都会影响结果。 @see MotionToken
 */
@Composable
fun dsMotionDuration(preset: DsMotionPreset): Int = dsMotionToken(preset).duration.millis

/**
 * 当前进入动画。
 *
 * 令牌常量、用户缩放和无障碍降级都已经落实到这里。 @see DsMotionPreset
 */
@Composable
fun dsEnterTransition(preset: DsMotionPreset = DsMotionPreset.Enter): EnterTransition {
    val decision = LocalDsMotion.current
    // Instant decisions return before any token lookup, so content appears with no animation at
    // all.
    if (decision.instant) return EnterTransition.None
    val token = dsMotionToken(preset)
    val duration = token.duration.millis
    val easing = token.easing.toComposeEasing()
    // All three specs share one duration and curve; the Float spec drives both alpha and scale,
    // IntSize drives expansion, and IntOffset drives the slide.
    val fade = tween<Float>(duration, 0, easing)
    val size = tween<IntSize>(duration, 0, easing)
    val offset = tween<IntOffset>(duration, 0, easing)
    return when (preset) {
        // The lambda receives the full height in pixels, so a 400 px sheet starts 200 px below its
        // resting place.
        DsMotionPreset.Sheet ->
            fadeIn(fade) +
                scaleIn(fade, token.scaleFrom) +
                slideInVertically(offset) { it / 2 }
        DsMotionPreset.Dialog ->
            fadeIn(fade) + scaleIn(fade, token.scaleFrom)
        DsMotionPreset.Crossfade -> fadeIn(fade)
        DsMotionPreset.Expand ->
            fadeIn(fade) + expandVertically(size)
        // Shared only fades; any displacement comes from dsSharedElementTransform reading the
        // registry.
        DsMotionPreset.Shared -> fadeIn(fade)
        else ->
            fadeIn(fade) +
                scaleIn(fade, token.scaleFrom) +
                slideInVertically(offset) { token.translateDp.toInt() }
    }
}

/**
 * 当前退出动画。
 *
 * 令牌常量、用户缩放和无障碍降级都已经落实到这里。 @see DsMotionPreset
 */
@Composable
fun dsExitTransition(preset: DsMotionPreset = DsMotionPreset.Exit): ExitTransition {
    val decision = LocalDsMotion.current
    if (decision.instant) return ExitTransition.None
    val token = dsMotionToken(preset)
    val duration = token.duration.millis
    val easing = token.easing.toComposeEasing()
    val fade = tween<Float>(duration, 0, easing)
    val size = tween<IntSize>(duration, 0, easing)
    val offset = tween<IntOffset>(duration, 0, easing)
    // Only Collapse reaches shrinkVertically, and Expand and Shared fall into the default branch
    // here, just as Collapse does on enter; DsExpandable pairs Expand with Collapse so both sides
    // get their size animation.
    return when (preset) {
        DsMotionPreset.Sheet ->
            fadeOut(fade) +
                scaleOut(fade, token.scaleFrom) +
                slideOutVertically(offset) { it / 2 }
        DsMotionPreset.Dialog ->
            fadeOut(fade) + scaleOut(fade, token.scaleFrom)
        DsMotionPreset.Crossfade -> fadeOut(fade)
        DsMotionPreset.Collapse ->
            fadeOut(fade) + shrinkVertically(size)
        else ->
            fadeOut(fade) +
                scaleOut(fade, token.scaleFrom) +
                slideOutVertically(offset) { token.translateDp.toInt() }
    }
}

/**
 * Both transitions are rebuilt from the presets on each composition, so a new motion decision
 * applies on the next show or hide.
 */
@Composable
fun DsAnimatedVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enterPreset: DsMotionPreset = DsMotionPreset.Enter,
    exitPreset: DsMotionPreset = DsMotionPreset.Exit,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = dsEnterTransition(enterPreset),
        exit = dsExitTransition(exitPreset),
    ) { content() }
}

@Composable
fun DsExpandable(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Pairs the Expand enter preset with the Collapse exit preset so the content's height grows
    // and shrinks with the fade.
    AnimatedVisibility(
        visible = expanded,
        modifier = modifier,
        enter = dsEnterTransition(DsMotionPreset.Expand),
        exit = dsExitTransition(DsMotionPreset.Collapse),
    ) { content() }
}

@Composable
fun Modifier.dsSharedElementSource(
    key: String,
    registry: DsSharedElementRegistry = LocalDsSharedElements.current,
): Modifier = onGloballyPositioned { coordinates ->
    val offset = coordinates.positionInWindow()
    // Runs after every layout pass, so the registry holds this key's latest window position and
    // its pixel size as floats.
    registry.anchor(
        key,
        DsElementAnchor(
            offset = offset,
            size = coordinates.size.toAnchorSize(),
        ),
    )
}

@Composable
fun Modifier.dsSharedElementTransform(
    key: String,
    registry: DsSharedElementRegistry = LocalDsSharedElements.current,
): Modifier {
    val decision = LocalDsMotion.current
    // The block runs at layer time, so reading registry.progress here follows progress changes
    // pushed by DsSharedElementDriver.
    return graphicsLayer {
        // 只淡入淡出或瞬时切换时，由进度驱动透明度
        if (decision.fadeOnly || decision.instant) {
            alpha = registry.progress
            return@graphicsLayer
        }
        // Missing anchors, or anchors with zero or negative size, leave the layer untouched; the
        // from check also keeps the divisions below from dividing by zero.
        val from = registry.from(key) ?: return@graphicsLayer
        val to = registry.to(key) ?: return@graphicsLayer
        if (from.size.width <= 0f || from.size.height <= 0f) return@graphicsLayer
        if (to.size.width <= 0f || to.size.height <= 0f) return@graphicsLayer
        val progress = registry.progress
        val scaleX = (from.size.width + (to.size.width - from.size.width) * progress) /
            from.size.width
        val scaleY = (from.size.height + (to.size.height - from.size.height) * progress) /
            from.size.height
        // The 0.01 floor keeps the factor positive if progress ever falls outside 0..1.
        val boundedScaleX = scaleX.coerceAtLeast(0.01f)
        val boundedScaleY = scaleY.coerceAtLeast(0.01f)
        val currentX = from.offset.x + (to.offset.x - from.offset.x) * progress
        val currentY = from.offset.y + (to.offset.y - from.offset.y) * progress
        // Example: from x 0 width 100, to x 200 width 200, progress 0.5 gives width 150, factor
        // 1.5, currentX 100, so translationX = 100 + (150 − 100) / 2 = 125.
        translationX = currentX - from.offset.x +
            (from.size.width * boundedScaleX - from.size.width) / 2f
        translationY = currentY - from.offset.y +
            (from.size.height * boundedScaleY - from.size.height) / 2f
    }
}

@Composable
fun DsSharedElementDriver(
    keys: List<String>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val registry = LocalDsSharedElements.current
    val decision = LocalDsMotion.current
    // Changing keys or the decision cancels the running animation and starts over from 0, so a
    // cancelled run never reaches its finish call.
    LaunchedEffect(keys, decision) {
        if (decision.instant) {
            registry.updateProgress(1f)
            registry.finish()
            return@LaunchedEffect
        }
        registry.updateProgress(0f)
        val animatable = Animatable(0f)
        // Reads the raw "shared" token and applies only durationScale, unlike dsMotionToken, which
        // passes the token through MotionPolicy.apply.
        val duration = com.cyrovio.schedule.core.domain.a11y.MotionPolicy.token("shared")
            .duration
            .scaled(decision.durationScale)
        animatable.animateTo(1f, tween(duration, 0, CubicBezierEasing(0.2f, 0f, 0f, 1f))) {
            registry.updateProgress(value)
        }
        // Sets exactly 1 after the animation so the final state does not depend on the last frame
        // value the callback reported.
        registry.updateProgress(1f)
        registry.finish()
    }
    content()
}

@Composable
fun dsAnimatedFloat(target: Float, label: String = "value"): State<Float> {
    val decision = LocalDsMotion.current
    // Each new target retargets the running animation from its current value; the duration comes
    // from the "crossfade" token scaled by the decision, with a fixed FastOutSlowIn curve.
    return animateFloatAsState(
        targetValue = target,
        animationSpec = tween(
            durationMillis = com.cyrovio.schedule.core.domain.a11y.MotionPolicy.token(
                "crossfade",
            ).duration.scaled(decision.durationScale),
            easing = FastOutSlowInEasing,
        ),
        label = label,
    )
}

/**
 * 使用项目语义曲线的 tween。
 *
 * 业务不能重新写自己的时长，否则缩放和降级会失效。 @see MotionDuration
 */
@Composable
fun dsTween(
    duration: com.cyrovio.schedule.core.domain.a11y.MotionDuration,
    easing: com.cyrovio.schedule.core.domain.a11y.EasingKind =
        com.cyrovio.schedule.core.domain.a11y.EasingKind.Standard,
): AnimationSpec<Float> {
    // Scaling the given duration with durationScale is what keeps callers' animations following
    // the global rate.
    val decision = LocalDsMotion.current
    return tween(
        durationMillis = duration.scaled(decision.durationScale),
        easing = easing.toComposeEasing(),
    )
}

/**
 * Example: an IntSize of 120 by 48 becomes Size(120f, 48f), so the shared-element interpolation
 * can produce fractional widths and heights.
 */
fun androidx.compose.ui.unit.IntSize.toAnchorSize(): Size =
    Size(width.toFloat(), height.toFloat())
