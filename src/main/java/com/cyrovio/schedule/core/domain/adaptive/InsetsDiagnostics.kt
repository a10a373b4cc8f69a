/*
 * Turns an InsetsPlan into readable diagnostics. rows pairs each InsetRole with that role's sides
 * from plan.forRole and a fixed note. summarize condenses the content and bottom-bar insets, the
 * IME height and the hinge gap into one line. examples is static text that neither method reads.
 */
package com.cyrovio.schedule.core.domain.adaptive

import kotlin.math.roundToInt

/**
 * inset 诊断：说明每个角色的 inset 规则，并列出常见场景的 inset 吞噬规则。
 */
object InsetsDiagnostics {

    /** 常见场景，格式为 "场景：吞噬情况 → 行为"。 */
    val examples: List<String> = listOf(
        "竖屏手机：状态栏 24 + 手势条 24 → 顶栏吃 24，内容左右 0",
        "横屏刘海：左侧 32 → 顶栏/内容/底部栏都吃左侧 32",
        "键盘展开：内容底 = 键盘高（IME 归内容），底部栏不吃",
        "键盘归底部栏：底部栏底 = 键盘高，内容底 = 0",
        "折叠书本态：铰链 24 → 布局栏间距 24，内容不再 pad",
        "折叠桌面态：铰链横向 → 上下分区，间距取铰链高",
        "三键导航：底 48，不被手势条 24 覆盖（取最大值）",
    )

    fun rows(plan: InsetsPlan): List<InsetRoleRow> {
        // Builds one row per InsetRole entry in declaration order; only the insets come from the
        // plan.
        val rows = InsetRole.entries.map { role ->
            val sides = plan.forRole(role)
            // 静态描述：每个 role 明确指出"吃什么"和"不吃什么"
            val description = when (role) {
                InsetRole.Host -> "edge-to-edge 根容器，不加任何 padding"
                InsetRole.TopBar -> "吃状态栏 + 刘海，并消费掉"
                InsetRole.Content -> "顶栏已消费时顶部为 0；吃左右与底部"
                InsetRole.BottomBar -> "吃导航条/手势条，可能吃键盘"
                InsetRole.Floating -> "安全底 + 间距 + 底部栏高度"
                InsetRole.Sheet -> "弹层吃键盘与底部安全区"
                InsetRole.Dialog -> "四边安全区 + 最小边距"
            }
            InsetRoleRow(role = role, insets = sides, note = description)
        }
        return rows
    }

    fun summarize(plan: InsetsPlan): String {
        val content = plan.content.describe()
        val bottom = plan.bottomBar.describe()
        // roundToInt rounds to the nearest integer, so 23.6 shows as 24dp. A NaN value throws
        // IllegalArgumentException.
        val ime = "ime=${plan.imeHeightDp.roundToInt()}dp"
        val hinge = "hinge=${plan.hingeGapDp.roundToInt()}dp"
        // Produces a line such as "content[…] bottom[…] ime=24dp hinge=0dp".
        return "content[$content] bottom[$bottom] $ime $hinge"
    }
}
