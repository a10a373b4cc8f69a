/*
 * Turns accessibility and device signals into one immutable motion decision, then applies that
 * decision to named animation presets. resolve checks a fixed priority ladder and returns at the
 * first match. apply, durationMillis, translateDp and springBackOffset read only the decision's
 * fields, so a caller can resolve once and reuse the result. ConcurrencyGate holds the only
 * mutable state, a counter sized from the decision's quota, and expects tryEnter before each
 * animation and leave after it. audit checks a token list for duplicate names and out-of-range
 * duration, offset, scale and alpha.
 */
package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.roundToInt

/**
 * [MotionPolicy]——动效策略（纯函数·无 Android 依赖·可单测）。
 *
 * 决策三件事：
 * - [resolve]：按输入信号决定**出不出/怎么降/并发配额/视差降级**，输出不可变 [MotionPolicyDecision]。
 * - [apply]：把预设 [MotionToken] + decision **决议成可执行指令**（瞬显/仅淡入后，时长按 scale 缩放）。
 * - [audit]：**全量预设可访问性审计**，返回 [MotionPolicyIssue] 列表。
 *
 * 新增预设补一条 [MotionToken] 即可（[audit] 默认覆盖 [tokens]）。
 */
object MotionPolicy {

    /** 命名预设集——页面常用动效。 */
    val tokens: List<MotionToken> = listOf(
        // 进入：微位移 + 缩放 + 淡入
        MotionToken("enter",        MotionDuration.Quick,    EasingKind.Emphasized, translateDp = 12f, scaleFrom = .98f, alphaFrom = 0f),
        // 退出：保持缩放 + 淡出
        MotionToken("exit",         MotionDuration.Fast,     EasingKind.Decelerate, translateDp = 8f,  scaleFrom = 1f,   alphaFrom = 1f),
        // 展开：长 + 微位移
        MotionToken("expand",       MotionDuration.Standard, EasingKind.Emphasized, translateDp = 16f,                   alphaFrom = 0f),
        // 折叠：短 + 收
        MotionToken("collapse",     MotionDuration.Quick,    EasingKind.Decelerate, translateDp = 8f,                    alphaFrom = 1f),
        // 弹层/Sheet
        MotionToken("sheet-enter",  MotionDuration.Standard, EasingKind.Emphasized, translateDp = 40f, scaleFrom = .96f, alphaFrom = 0f),
        MotionToken("sheet-exit",   MotionDuration.Quick,    EasingKind.Decelerate, translateDp = 40f, scaleFrom = .98f, alphaFrom = 1f),
        // 对话框：原地放大
        MotionToken("dialog-enter", MotionDuration.Quick,    EasingKind.Emphasized,                    scaleFrom = .92f, alphaFrom = 0f),
        MotionToken("dialog-exit",  MotionDuration.Fast,     EasingKind.Decelerate,                    scaleFrom = .96f, alphaFrom = 1f),
        // 按压：缩放
        MotionToken("press",        MotionDuration.Fast,     EasingKind.Standard,                      scaleFrom = .96f, alphaFrom = 1f),
        // 共享元素
        MotionToken("shared",       MotionDuration.Slow,     EasingKind.Emphasized,                    scaleFrom = 1f,   alphaFrom = 0f),
        // 纯交叉淡
        MotionToken("crossfade",    MotionDuration.Quick,    EasingKind.Standard,                                        alphaFrom = 0f),
        // 强调脉冲
        MotionToken("pulse",        MotionDuration.Deliberate, EasingKind.Bouncy,                                        alphaFrom = 1f),
    )

    /**
     * associateBy keeps the last token for a repeated name, so a duplicate in tokens would
     * silently shadow the earlier entry here; audit reports such duplicates.
     */
    private val byName: Map<String, MotionToken> = tokens.associateBy { it.name }

    /** 按名取预设（不存在抛 NoSuchElementException）。 */
    fun token(name: String): MotionToken = byName.getValue(name)

    // ===== ① 核心：resolve =====

    /**
     * [resolve]——解析当前输入给出动效策略决议。
     *
     * 优先级（自上而下，先命中先返回）：
     * 1. 用户显式 [MotionUserPreference.AlwaysFull] → 不降级（不管系统）；
     * 2. 系统 reduceMotion 或动画缩放 <= 0：**瞬显 + 禁位移 + 单条并发 + 禁视差**；
     * 3. 用户 Reduce / 省电：时长缩放 + 禁位移 + 双条并发 + 禁视差；
     * 4. 数据节省 / 低端：时长缩放 + 禁位移 + 三条并发；
     * 5. 帧预算 1–11ms → 中度降级；
     * 6. 其余不降级。
     */
    fun resolve(input: MotionPolicyInput = MotionPolicyInput.Follow): MotionPolicyDecision {
        // Clamps the system scale before any branch reads it: 7f becomes 5f, and -1f becomes 0f,
        // which then selects the instant branch unless the user forced full motion.
        val scale = input.animatorDurationScale.coerceIn(0f, 5f)

        // 用户强制全动效——无视系统/低端/省电/数据一切，直接透传时长矩阵
        val userForcedFull = input.userPreference == MotionUserPreference.AlwaysFull
        // Checked before the system-reduce test, so AlwaysFull wins even when the system scale is
        // 0; the floor of .01 turns that 0 into 0.01 instead of an instant decision.
        if (userForcedFull) {
            return MotionPolicyDecision(
                reduceMotion = false,
                reason = ReduceMotionReason.None,
                durationScale = scale.coerceAtLeast(.01f),
                fadeOnly = false,
                instant = false,
                maxConcurrentAnimations = 4,
                disableParallax = false,
            )
        }

        // 系统 reduce：瞬显
        if (input.systemReduceMotion || scale <= 0f) {
            // The only branch that sets instant, with durationScale 0, so apply always routes
            // these tokens through instant().
            return MotionPolicyDecision(
                reduceMotion = true,
                reason = ReduceMotionReason.SystemSetting,
                durationScale = 0f,
                fadeOnly = true,
                instant = true,
                maxConcurrentAnimations = 1,
                disableParallax = true,
            )
        }

        // 用户显式减弱
        if (input.userPreference == MotionUserPreference.Reduce) {
            // The halving multiplies the clamped system scale rather than replacing it: a system
            // scale of 2f gives 1f here, and 1f gives 0.5f.
            return MotionPolicyDecision(
                reduceMotion = true,
                reason = ReduceMotionReason.UserPreference,
                durationScale = scale * .5f,
                fadeOnly = true,
                instant = false,
                maxConcurrentAnimations = 2,
                disableParallax = true,
            )
        }

        // 省电：中度降级
        if (input.batterySaver) {
            // Reached only when the user preference is not Reduce, so Reduce plus battery saver
            // reports UserPreference at 0.5 rather than 0.6.
            return MotionPolicyDecision(
                reduceMotion = true,
                reason = ReduceMotionReason.BatterySaver,
                durationScale = scale * .6f,
                fadeOnly = true,
                instant = false,
                maxConcurrentAnimations = 2,
                disableParallax = true,
            )
        }

        // 数据节省 / 低端：时长缩放、禁位移
        if (input.dataSaver || input.lowEndDevice) {
            // With both flags set, the reason is DataSaver. Unlike the other reduced branches,
            // this one leaves parallax enabled and allows three concurrent animations.
            return MotionPolicyDecision(
                reduceMotion = true,
                reason = if (input.dataSaver) ReduceMotionReason.DataSaver else ReduceMotionReason.LowEndDevice,
                durationScale = scale * .75f,
                fadeOnly = true,
                instant = false,
                maxConcurrentAnimations = 3,
                disableParallax = false,
            )
        }

        // 帧预算劣化区间：中度
        if (input.frameBudgetMs in 1..11) {
            // The default of 16 and any value of 0 or below fall outside 1..11 and reach the
            // full-motion result. A budget of 8 with scale 1f gives 0.8.
            return MotionPolicyDecision(
                reduceMotion = true,
                reason = ReduceMotionReason.FrameBudget,
                durationScale = scale * .8f,
                fadeOnly = true,
                instant = false,
                maxConcurrentAnimations = 2,
                disableParallax = true,
            )
        }

        // 正常：饱满
        return MotionPolicyDecision(
            reduceMotion = false,
            reason = ReduceMotionReason.None,
            durationScale = scale.coerceAtLeast(.01f),
            fadeOnly = false,
            instant = false,
            maxConcurrentAnimations = 4,
            disableParallax = false,
        )
    }

    // ===== ② 决议：apply =====

    /**
     * [apply]——把 [token] 套进 [decision]，得到**可执行指令**。
     *
     * 决议规则：
     * - [MotionPolicyDecision.instant] = true → 先转为 [MotionToken.instant]；
     * - 否则 [MotionPolicyDecision.fadeOnly] = true → 先转为 [MotionToken.degraded]；
     * - 再把时长乘 [MotionPolicyDecision.durationScale]。
     */
    fun apply(decision: MotionPolicyDecision, token: MotionToken): MotionToken {
        // instant is tested first, so a decision with both flags set gets instant() and never
        // degraded(). Every reduced decision from resolve sets fadeOnly.
        val base = when {
            decision.instant -> token.instant()
            decision.fadeOnly -> token.degraded()
            else -> token
        }
        // The scaled millisecond count is rewrapped through ofMillis, so the returned copy keeps
        // every other field of base and carries only the adjusted duration.
        val ms = base.duration.scaled(decision.durationScale)
        return base.copy(duration = MotionDuration.ofMillis(ms))
    }

    /**
     * 便捷封装：已解析 [decision] 后取**执行时长（ms）**。
     */
    fun durationMillis(decision: MotionPolicyDecision, token: MotionToken): Int =
        apply(decision, token).duration.millis

    /**
     * [translateDp]——获取在 [decision] 下的有效位移 dp。
     * `fadeOnly` 或 `instant` 时归零。
     */
    fun translateDp(decision: MotionPolicyDecision, token: MotionToken): Float =
        if (decision.allowTranslate) token.translateDp else 0f

    // ===== ③ 并发配额门 =====

    /** 按 [decision] 的并发配额建一个新闸门。 */
    fun concurrencyGate(decision: MotionPolicyDecision): ConcurrencyGate =
        ConcurrencyGate(decision.maxConcurrentAnimations)

    /**
     * **并发动效闸门**——限制同时运行的动效条数。
     * 调用方启动每条前 [tryEnter]，成功了才跑，完了 [leave]。
     *
     * **纯内存态**。
     */
    class ConcurrencyGate(private val max: Int) {
        // Starts at 0 and stays between 0 and max while each successful tryEnter is paired with
        // one leave.
        private var active = 0

        /** 试探进入——成功时 activeCount+1；超上限返回 false。 */
        fun tryEnter(): Boolean {
            // With max 2, the first two calls succeed and the third returns false until a leave. A
            // max of 0 or below rejects every call.
            if (active >= max) return false
            active++
            return true
        }

        /** 退出——计数减一（不低于 0）。 */
        fun leave() { if (active > 0) active-- }

        val activeCount: Int get() = active

        // Drops all counts regardless of animations still running; their later leave calls are
        // absorbed by the floor at zero in leave.
        fun reset() { active = 0 }
    }

    // ===== ④ 回弹 =====

    /**
     * [springBackOffset]——把"松手回弹"的位移按 decision 降级：fadeOnly/instant 时直接归零。
     * 返回**经决议后的实际偏移 dp**。
     */
    fun springBackOffset(overshootDp: Float, decision: MotionPolicyDecision): Float =
        if (decision.allowTranslate) overshootDp else 0f

    // ===== ⑤ 审计 =====

    /**
     * [audit]——对预设集做**可访问性审计**，返回发现的问题。
     */
    fun audit(tokenList: List<MotionToken> = tokens): List<MotionPolicyIssue> {
        val out = mutableListOf<MotionPolicyIssue>()
        // An empty list yields exactly one Error with a null token name, and no per-token checks
        // run.
        if (tokenList.isEmpty()) {
            out += MotionPolicyIssue(MotionIssueSeverity.Error, null, "动效令牌集合为空")
            return out
        }
        // Holds names already visited, so a repeated name is reported once for each occurrence
        // after the first, and the first occurrence is not flagged.
        val seen = mutableSetOf<String>()
        tokenList.forEach { t ->
            if (!seen.add(t.name)) out += MotionPolicyIssue(MotionIssueSeverity.Error, t.name, "令牌重名：${t.name}")
            // 时长异常（负数/超极限）
            if (t.duration.millis < 0) out += MotionPolicyIssue(MotionIssueSeverity.Error, t.name, "时长为负")
            // The threshold is the Deliberate preset itself, so a token using exactly Deliberate,
            // such as pulse, is not flagged; only longer durations are.
            if (t.duration.millis > MotionDuration.Deliberate.millis) {
                out += MotionPolicyIssue(MotionIssueSeverity.Warning, t.name, "时长超过刻意档（${t.duration.millis}ms），用户会等")
            }
            // 位移过大
            if (t.translateDp > 64f) {
                // The limit is 64 dp; the largest built-in offset is 40 dp on the sheet presets,
                // so the default list raises no offset warning.
                out += MotionPolicyIssue(MotionIssueSeverity.Warning, t.name, "位移过大（${t.translateDp}dp），前庭敏感用户会不适")
            }
            // 起始缩放过小（像闪烁）
            if (t.scaleFrom < .5f) {
                // Flags starting scales below .5; the smallest built-in value is .92, on
                // dialog-enter.
                out += MotionPolicyIssue(MotionIssueSeverity.Warning, t.name, "起始缩放过小（${t.scaleFrom}），看着像闪烁")
            }
            // 透明度越界
            if (t.alphaFrom < 0f || t.alphaFrom > 1f) {
                // Alpha outside 0..1 is an Error rather than a Warning, because such a start value
                // cannot be rendered as given.
                out += MotionPolicyIssue(MotionIssueSeverity.Error, t.name, "透明度起点越界：${t.alphaFrom}")
            }
        }
        // Issues come out in token order, and within each token in check order: name, negative
        // duration, long duration, offset, scale, alpha.
        return out
    }
}

/** 同时运行的动画数量上限 */
const val DsMaxConcurrentAnimations = 4

/** 缓动强度评估 */
fun EasingKind.strength(): EasingStrength = when (this) {
    // Maps each easing kind to a strength level; the when has no else, so every kind must be
    // listed here.
    EasingKind.Accelerate -> EasingStrength.Medium
    EasingKind.Bouncy -> EasingStrength.Strong
    EasingKind.Anticipate -> EasingStrength.Strong
    EasingKind.Linear -> EasingStrength.None
    // Standard and Decelerate share the Medium level with Accelerate, while Bouncy, Anticipate and
    // Emphasized rank Strong.
    EasingKind.Standard,
    EasingKind.Decelerate -> EasingStrength.Medium
    EasingKind.Emphasized -> EasingStrength.Strong
}

/** 缩放后的动效时长（毫秒），限制在 0..5000 */
fun MotionDuration.millisScaled(scale: Float): Int {
    // The scale is clamped to 0..5 before multiplying and the result is capped at 5000. For
    // example, 300 ms at 1.5 gives 450, at 10 it is treated as 5 and gives 1500, and 2000 ms at 5
    // gives 10000, capped to 5000.
    return maxOf(0, minOf(5_000, (millis * scale.coerceIn(0f, 5f)).roundToInt()))
}
