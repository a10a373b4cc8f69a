/*
 * Turns a normalized multi-window state into one WindowGuidance. The guidance carries user hints
 * sorted by priority, a chrome plan, a list of degraded features, a recommended pane count, and
 * refresh and animation flags. analyze builds the hints itself and delegates chrome to chromeFor
 * and pane count to recommendedPaneCount. Both helpers are public and take the already-normalized
 * state.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * 综合窗口状态 + 内容类型 → 给出完整生存指南（用户提示 + 交互策略）。
 */
object MultiWindowAdvisor {
    fun analyze(
        state: MultiWindowState,
        estimatedPaneCount: Int = 1,
        content: ContentShape = ContentShape.ListDetail,
    ): WindowGuidance {
        val s = state.normalized()
        val hints = mutableListOf<WindowHint>()

        // Only the first matching branch adds a hint, so PiP outranks split, and a split
        // suggestion appears only when neither is active.
        when {
            s.isPip -> hints += WindowHint(
                WindowHintKind.PipControls,
                "画中画",
                "点击画面可展开操作；拖动边角可调整大小。",
                "回到应用",
                priority = 90,
            )
            s.isSplit -> hints += WindowHint(
                WindowHintKind.SplitDrag,
                "分屏使用中",
                "拖动分隔条调整比例；把分隔条拖到边缘可退出分屏。",
                "知道了",
                priority = 70,
            )
            SplitScreenPolicy.canSplit(s) -> hints += WindowHint(
                WindowHintKind.SplitDrag,
                "试试分屏",
                SplitScreenPolicy.guidance(s).body,
                "了解",
                priority = 20,
            )
        }

        if (s.isFreeform) {
            hints += WindowHint(
                WindowHintKind.FreeformResize,
                "自由窗口",
                "拖到屏幕边缘可吸附；最小窗口 " + 320f.roundToInt() + "×" + 240f.roundToInt() + "dp。",
                "知道了",
                priority = 60,
            )
        }
        if (s.isNarrowWindow) {
            hints += WindowHint(
                WindowHintKind.CompactWindow,
                "窗口偏窄",
                "已隐藏辅助栏与部分说明文字；放大窗口可恢复。",
                "知道了",
                priority = 80,
            )
        }
        // PiP is excluded here. This hint passes priority 40 positionally, followed by false for
        // the next unnamed parameter.
        if (!s.isFocused && !s.isPip) {
            hints += WindowHint(
                WindowHintKind.FocusPause,
                "窗口已失焦",
                "动画与自动刷新已降低频率，回来后会立即刷新。",
                "知道了",
                40,
                false,
            )
        }

        // sortedByDescending is stable, so hints with equal priority keep the order they were
        // added.
        val sortedHints = hints.sortedByDescending { it.priority }
        val chrome = chromeFor(s)
        // The PiP, narrow, and compact-with-3-panes branches are mutually exclusive. The unfocused
        // entry is appended independently of them.
        val degraded = buildList {
            if (s.isPip) {
                add("导航与多栏布局")
                add("编辑类操作")
            } else if (s.isNarrowWindow) {
                if (estimatedPaneCount >= 2) add("多栏布局")
                add("辅助说明文字")
                add("悬浮快捷按钮")
            } else if (s.isCompactWindow && estimatedPaneCount >= 3) {
                add("第三栏检查器")
            }
            if (!s.isFocused) add("实时动画")
        }

        return WindowGuidance(
            state = s,
            chrome = chrome,
            hints = sortedHints,
            degradedFeatures = degraded,
            recommendedPaneCount = recommendedPaneCount(s, estimatedPaneCount, content),
            refreshIntervalMillis = s.refreshIntervalMillis,
            allowAnimations = !s.shouldPauseAnimations,
            allowAutoPip = PipPolicy.canEnter(s, PipContent.VideoLesson, s.supportsPip),
        )
    }

    /**
     * Branches are taken in order: PiP, narrow, compact, then full. In the compact and full plans,
     * two positional flags flip at exactly 600dp, so a 600dp window gets the second of the pair.
     */
    fun chromeFor(state: MultiWindowState): WindowChromePlan = when {
        state.isPip -> WindowChromePlan(
            ChromeLevel.Minimal,
            false,
            false,
            false,
            false,
            false,
            false,
            0f,
            "画中画只保留内容",
        )
        state.isNarrowWindow -> WindowChromePlan(
            ChromeLevel.Minimal,
            true,
            true,
            false,
            false,
            false,
            false,
            48f,
            "窄窗收紧顶栏并隐藏悬浮按钮",
        )
        state.isCompactWindow -> WindowChromePlan(
            ChromeLevel.Compact,
            true,
            state.widthDp < 600f,
            state.widthDp >= 600f,
            true,
            state.widthDp >= 600f,
            false,
            52f,
            "紧凑 chrome：保留主要入口",
        )
        else -> WindowChromePlan(
            ChromeLevel.Full,
            true,
            state.widthDp < 600f,
            state.widthDp >= 600f,
            true,
            true,
            false,
            58f,
            "空间充足，完整 chrome",
        )
    }

    fun recommendedPaneCount(
        state: MultiWindowState,
        estimated: Int,
        content: ContentShape,
    ): Int {
        // PiP always shows a single pane, before any width rule applies.
        if (state.isPip) return 1
        // For example, a multi-window state 700dp wide that is neither narrow nor compact gets a
        // maximum of 2.
        val maxByWidth = when {
            state.isNarrowWindow -> 1
            state.isCompactWindow -> 2
            state.isMultiWindow && state.widthDp < 640f -> 1
            state.isMultiWindow && state.widthDp < 840f -> 2
            else -> 3
        }
        // Example: estimated 3 with maxByWidth 3, but content without an inspector, yields 2. An
        // estimate of 0 is raised to 1.
        return estimated
            .coerceIn(1, maxByWidth)
            .coerceAtMost(if (content.supportsInspector) 3 else 2)
    }
}
