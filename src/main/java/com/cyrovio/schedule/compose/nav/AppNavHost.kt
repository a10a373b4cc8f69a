/*
 * Draws a stack of route pages over one another and slides the top page in or out using one shared
 * progress value, where 1 means fully in place. A popped page is kept as an exiting layer until
 * its slide-out finishes. Each composition compares router.current with the last route seen to
 * detect a push or pop and snap progress, then a LaunchedEffect animates progress toward 1 or 0,
 * also driving mainTransition when the stack gains its first page or empties. Layer keys from
 * navLayerKeys tie each page to its saved state, which is removed once a key is no longer
 * rendered.
 */
package com.cyrovio.schedule.compose.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lower bound in milliseconds for navSpec, so a short remaining distance still animates; it is
 * also the duration used when the distance is about zero.
 */
private const val MIN_SETTLE_DURATION = 90

private val NAV_ENTER_EASING: Easing = LinearOutSlowInEasing
private val NAV_EXIT_EASING: Easing = FastOutSlowInEasing

/** 底下未顶起页面的压暗强度。 */
internal const val NAV_BG_DIM = 0.42f

/** 整页推进时长。 */
internal const val NAV_ENTER_DURATION = 400
/**
 * Full duration of a pop slide-out, used by settleExit.
 */
internal const val NAV_EXIT_DURATION = 320

@Composable
fun AppNavHost(
    router: AppRouter,
    mainTransition: NavTransitionState,
    modifier: Modifier = Modifier,
    pageShape: Shape? = null,
    onOverlayActivityChanged: ((Boolean) -> Unit)? = null,
    content: @Composable (AppRoute) -> Unit,
) {
    // Holds rememberSaveable state per layer key; entries are removed explicitly whenever a page
    // leaves for good.
    val stateHolder = rememberSaveableStateHolder()
    // Starts at 1 so the stack shown on first composition is not animated in.
    val progress = rememberNavTransitionState(1f)
    // The popped page still being drawn while it slides out; there is at most one at a time.
    val outgoing = remember { mutableStateOf<ExitingLayer?>(null) }

    // Identity comparison during composition lets progress snap before this frame draws, ahead of
    // the LaunchedEffect below.
    val lastCurrent = remember { mutableStateOf(router.current) }
    if (lastCurrent.value !== router.current) {
        lastCurrent.value = router.current
        when (router.lastDirection) {
            NavDirection.Push -> {
                // A push drops any still-exiting page and its state at once.
                val old = outgoing.value
                outgoing.value = null
                old?.let { stateHolder.removeState(it.key) }
                // If the pushed route has the same id as the page that was leaving, progress is
                // not reset. For example, popping B and pushing B again at progress 0.6 animates
                // from 0.6 back to 1 instead of jumping off-screen.
                if (old?.route?.id != router.current?.id) {
                    progress.snapTo(0f)
                }
            }
            NavDirection.Pop -> {
                // A second pop during a slide-out discards the earlier exiting page.
                outgoing.value?.let {
                    stateHolder.removeState(it.key)
                    // The newly popped page starts its slide-out from fully in place.
                    progress.snapTo(1f)
                }
                // The key is computed from the stack before the pop, so it matches the key the
                // page was rendered under. For example, ids [A, B, B] give keys [A, B, B#2], so
                // popping the top page yields B#2.
                outgoing.value = router.lastPopped?.let { route ->
                    ExitingLayer(route, poppedLayerKey(AppRoute.idsOf(router.routes + route)))
                }
            }
        }
    }

    // Resets progress to 1 so the page now on top shows fully in place.
    fun destroyExiting(layer: ExitingLayer) {
        outgoing.value = null
        progress.snapTo(1f)
        stateHolder.removeState(layer.key)
    }

    // Slides the exiting page from its current progress to 0; when the stack is empty,
    // mainTransition runs with the same spec in parallel.
    suspend fun settleExit() {
        val layer = outgoing.value ?: return
        val spec = navSpec(
            from = progress.value.coerceIn(0f, 1f),
            to = 0f,
            fullDuration = NAV_EXIT_DURATION,
            easing = NAV_EXIT_EASING,
        )
        val finished = coroutineScope {
            val anim = async { progress.animateTo(0f, spec) }
            if (router.depth == 0) {
                launch { mainTransition.animateTo(0f, spec) }
            }
            anim.await()
        }
        // A push or another pop replaced the layer while it was animating and has already cleaned
        // it up.
        if (outgoing.value !== layer) return
        // The layer is destroyed only when the value returned by animateTo is true or progress has
        // reached 0.
        if (finished || progress.value <= 0f) {
            destroyExiting(layer)
        }
    }

    // Back is intercepted while overlay routes exist or a page is still leaving; at depth 0 it
    // removes the leaving page at once instead of popping.
    BackHandler(enabled = router.hasOverlay || outgoing.value != null) {
        val exiting = outgoing.value
        if (exiting != null && router.depth == 0) {
            destroyExiting(exiting)
        } else {
            router.pop()
        }
    }

    // Keyed on router.current, so a new navigation cancels the running animation and restarts from
    // the current progress.
    LaunchedEffect(router.current) {
        if (router.lastDirection == NavDirection.Pop) {
            settleExit()
        } else {
            val spec = navSpec(
                from = progress.value.coerceIn(0f, 1f),
                to = 1f,
                fullDuration = NAV_ENTER_DURATION,
                easing = NAV_ENTER_EASING,
            )
            coroutineScope {
                launch { progress.animateTo(1f, spec) }
                // mainTransition follows only when the first page is pushed onto an empty stack.
                if (router.depth == 1) {
                    launch { mainTransition.animateTo(1f, spec) }
                }
            }
        }
    }

    val (stackKeys, exitingKey) = layerKeys(router.routes, outgoing.value)
    val renderKeys = if (exitingKey != null) stackKeys + exitingKey else stackKeys
    // The exiting route is appended last, in the same position as its key in renderKeys, so routes
    // and keys stay index-aligned.
    val layoutRoutes = outgoing.value?.let { router.routes + it.route } ?: router.routes

    val retainedKeys = remember { mutableStateOf(emptyList<String>()) }
    // Any key that stops being rendered, by whatever path, loses its saved state here.
    if (retainedKeys.value != renderKeys) {
        val removed = retainedKeys.value.filterNot { it in renderKeys }
        removed.forEach { stateHolder.removeState(it) }
        retainedKeys.value = renderKeys
    }

    // Reports after each composition whether any layer, including one that is leaving, is on
    // screen.
    SideEffect {
        onOverlayActivityChanged?.invoke(layoutRoutes.isNotEmpty())
    }

    NavLayerStack(
        routes = layoutRoutes,
        keys = renderKeys,
        progress = progress,
        stateHolder = stateHolder,
        pageShape = pageShape,
        modifier = modifier.fillMaxSize(),
        content = content,
    )
}

@Composable
private fun NavLayerStack(
    routes: List<AppRoute>,
    keys: List<String>,
    progress: NavTransitionState,
    stateHolder: SaveableStateHolder,
    pageShape: Shape?,
    modifier: Modifier = Modifier,
    content: @Composable (AppRoute) -> Unit,
) {
    // 蒙层强度跟随 progress，完全进场后不再绘制。
    val alpha = { if (progress.value < 0.999f) progress.value * NAV_BG_DIM else 0f }

    Box(modifier = modifier) {
        // Later routes are drawn above earlier ones, so the last route is the top page.
        routes.forEachIndexed { index, route ->
            val isTop = index == routes.lastIndex
            val isBelowTop = index == routes.lastIndex - 1

            // 水平偏移（占宽度比例）：顶层随 progress 滑入滑出；次顶层随之视差移动；更下层固定在 -0.24。
            val slide: () -> Float = when {
                // At progress 0.25 the top page sits 0.75 of its width to the right and the page
                // below sits at -0.06.
                isTop -> { { 1f - progress.value } }
                isBelowTop -> { { progress.value * -0.24f } }
                else -> { { -0.24f } }
            }
            // 跳过绘制：顶层始终绘制；次顶层在完全被覆盖后跳过；更下层始终跳过。
            val paused: () -> Boolean = when {
                isTop -> { { false } }
                isBelowTop -> { { progress.value >= 1f } }
                else -> { { true } }
            }
            // Because drawBehind comes before the offset layout in the chain, the black rect
            // covers the unshifted area and dims the lower page visible beside the sliding top
            // page.
            val scrim = if (isTop) alpha else null

            PageLayer(
                x = slide,
                touchMasked = !isTop,
                paused = paused,
                pageShape = pageShape,
                alpha = scrim,
            ) {
                stateHolder.SaveableStateProvider(keys[index]) {
                    content(route)
                }
            }
        }
    }
}

/**
 * 生成与路由层一一对应的稳定 key。
 * 若同一 route.id 在栈中出现多次，用序号区分。
 */
internal fun layerKeys(routes: List<AppRoute>, exiting: ExitingLayer?): Pair<List<String>, String?> =
    navLayerKeys(AppRoute.idsOf(routes)) to exiting?.key

/**
 * The first occurrence keeps its id and repeats get #2, #3 and so on; for example, [A, B, A, A]
 * becomes [A, B, A#2, A#3]. Keys depend only on order, so the same stack always yields the same
 * keys.
 */
internal fun navLayerKeys(ids: List<String>): List<String> {
    val seen = HashSet<String>(ids.size + 1)
    return ids.map { id ->
        var key = id
        var n = 2
        while (!seen.add(key)) {
            key = "$id#$n"
            n++
        }
        key
    }
}

internal fun poppedLayerKey(idsBeforePop: List<String>): String =
    navLayerKeys(idsBeforePop).last()

@Composable
private fun PageLayer(
    x: () -> Float,
    touchMasked: Boolean,
    paused: () -> Boolean,
    pageShape: Shape?,
    alpha: (() -> Float)?,
    content: @Composable () -> Unit,
) {
    val offsetMod = Modifier
        .fillMaxSize()
        .navSkipDraw(paused)
        .navTouchMask(touchMasked)
        .then(
            if (alpha != null) {
                Modifier.drawBehind {
                    val a = alpha()
                    if (a > 0.001f) {
                        drawRect(Color.Black.copy(alpha = a))
                    }
                }
            } else {
                Modifier
            },
        )
        .layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            layout(placeable.width, placeable.height) {
                // x is read during placement, so offset changes re-place the page without
                // remeasuring it.
                val dx = (x() * placeable.width).roundToInt()
                placeable.place(dx, 0)
            }
        }

    Box(
        modifier = offsetMod.then(
            if (pageShape != null) Modifier.clip(pageShape) else Modifier,
        ),
    ) {
        content()
    }
}

private fun Modifier.navSkipDraw(paused: () -> Boolean): Modifier =
    this then SkipDrawElement(paused)

internal fun Modifier.navTouchMask(masked: Boolean): Modifier {
    // Layers below the top consume every pointer change they receive on the Main pass.
    if (!masked) return this
    return pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                event.changes.forEach { it.consume() }
            }
        }
    }
}

/**
 * Duration scales with the remaining distance and is clamped to [MIN_SETTLE_DURATION,
 * fullDuration]. For example, entering from 0.6 gives 400 × 0.4 = 160 ms, and exiting from 0.1
 * gives 32 ms, which is raised to 90.
 */
private fun navSpec(
    from: Float,
    to: Float,
    fullDuration: Int,
    easing: Easing,
): AnimationSpec<Float> {
    val distance = abs(to - from)
    val duration = if (distance < 0.0001f) {
        MIN_SETTLE_DURATION
    } else {
        (fullDuration * distance)
            .roundToInt()
            .coerceIn(MIN_SETTLE_DURATION, fullDuration)
    }
    return tween(durationMillis = duration, easing = easing)
}
