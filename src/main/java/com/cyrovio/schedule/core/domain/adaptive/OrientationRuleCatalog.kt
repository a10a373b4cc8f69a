/*
 * Holds fixed, display-only text about orientation behaviour: a table of rule rows, a note on
 * rotation hints and one sentence per preference. Nothing here is evaluated; every string is
 * returned exactly as written.
 */
package com.cyrovio.schedule.core.domain.adaptive

object OrientationRuleCatalog {
    /**
     * Ten rows in display order, each giving the scene, requested orientation, lock mode and note
     * to an OrientationRuleRow.
     */
    val rows: List<OrientationRuleRow> =
        listOf(
            OrientationRuleRow("手机 · 课表", "传感器", "不锁", "横屏自动展开宽布局"),
            OrientationRuleRow("手机 · 表单", "跟随系统", "不锁", "避免键盘遮挡"),
            OrientationRuleRow("手机 · 大字体", "用户竖屏", "不锁", "字体 ≥1.6× 时偏好竖屏"),
            OrientationRuleRow("平板/桌面", "跟随系统", "不锁", "由系统旋转锁决定"),
            OrientationRuleRow("折叠 · 桌面态", "传感器", "不锁", "内容按上下分区"),
            OrientationRuleRow("分屏/自由窗口", "跟随系统", "系统控制", "应用不请求方向"),
            OrientationRuleRow("画中画", "跟随系统", "系统控制", "方向由系统决定"),
            OrientationRuleRow("视频页", "全传感器", "不锁", "转横屏即全屏"),
            OrientationRuleRow("用户偏好竖屏/横屏", "对应方向", "锁定", "覆盖除多窗口外所有规则"),
            OrientationRuleRow("临时锁定", "当前方向", "限时锁定", "默认 30 分钟后恢复"),
        )

    val suggestionNote: String = "旋转提示只在跟随系统、可旋转、非分屏时出现；每类最多 2 次、间隔 7 天，关闭后不再出现。"

    /**
     * The when has no else branch, so a new OrientationPreference value will not compile until it
     * gets a description here.
     */
    fun preferenceDescription(preference: OrientationPreference): String =
        when (preference) {
            OrientationPreference.FollowSystem -> "课表页允许传感器；平板交给系统。"
            OrientationPreference.Portrait -> "所有页面固定竖屏，适合单手操作。"
            OrientationPreference.Landscape -> "所有页面固定横屏，适合支架/车载。"
        }
}
