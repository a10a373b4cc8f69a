/*
 * Defines a fixed list of type steps, one per role, and builds from it the role-to-step map that
 * every lookup uses. A role with no entry makes step() and the named getters throw, while
 * stepOrNull() returns null instead. Both scaling functions are pure and first clamp the font
 * scale to 0.85..2.0. One multiplies the base size, and the other shrinks or locks the line limit.
 * The size and ratio constants at the end are the thresholds that TypeScaleAuditor checks each
 * step against.
 */
package com.cyrovio.schedule.core.domain.a11y

import kotlin.math.floor

/**
 * 字号阶梯。纯数据，无 Compose / Android 依赖。
 */
object TypeScale {

    /** 全部字号档位。 */
    val steps: List<TypeStep> = listOf(
        TypeStep(
            role = TypeRole.Display,
            fontSizeSp = 28f, lineHeightSp = 36f, weight = 800,
            letterSpacingSp = -0.4f, maxLines = 2,
            purpose = "空态大标题 / 关键数字标题",
        ),
        TypeStep(
            role = TypeRole.PageTitle,
            fontSizeSp = 22f, lineHeightSp = 28f, weight = 800,
            letterSpacingSp = -0.3f, maxLines = 2,
            purpose = "二级页页标题（对齐 DsType.PageTitle 22/28/800）",
        ),
        TypeStep(
            role = TypeRole.Title,
            fontSizeSp = 18f, lineHeightSp = 25f, weight = 700,
            letterSpacingSp = 0f, maxLines = 2,
            purpose = "弹窗 / 分组大标题（对齐 DsType.Title 18/25/700）",
        ),
        TypeStep(
            role = TypeRole.Numeric,
            fontSizeSp = 20f, lineHeightSp = 26f, weight = 700,
            letterSpacingSp = 0f, maxLines = 1,
            purpose = "数值 / 滚轮项（对齐 DsType.WheelItem 20/26/600，本层提到 700）",
        ),
        TypeStep(
            role = TypeRole.SectionTitle,
            fontSizeSp = 16f, lineHeightSp = 22f, weight = 700,
            letterSpacingSp = 0f, maxLines = 2,
            purpose = "段落 / 设置行标题（对齐 DsType.RowTitle 16/22/700）",
        ),
        TypeStep(
            role = TypeRole.Body,
            fontSizeSp = 15f, lineHeightSp = 21f, weight = 400,
            letterSpacingSp = 0f, maxLines = Int.MAX_VALUE,
            purpose = "正文（对齐 DsType.Body 15 / 1.4em=21 / 400）",
        ),
        TypeStep(
            role = TypeRole.BodyEmphasis,
            fontSizeSp = 15f, lineHeightSp = 21f, weight = 600,
            letterSpacingSp = 0f, maxLines = Int.MAX_VALUE,
            purpose = "正文强调（与 Body 同号同高，只加字重）",
        ),
        TypeStep(
            role = TypeRole.Label,
            fontSizeSp = 13f, lineHeightSp = 18f, weight = 400,
            letterSpacingSp = 0f, maxLines = 3,
            purpose = "辅助文字（对齐 DsType.Helper 13/18/400）",
        ),
        TypeStep(
            role = TypeRole.LabelStrong,
            fontSizeSp = 13f, lineHeightSp = 18f, weight = 600,
            letterSpacingSp = 0f, maxLines = 3,
            purpose = "辅助文字强调（对齐 DsType.Badge 12/16/600 的语义，字号取 Helper）",
        ),
        TypeStep(
            role = TypeRole.Caption,
            fontSizeSp = 12f, lineHeightSp = 16f, weight = 400,
            letterSpacingSp = 0f, maxLines = 4,
            purpose = "小注（对齐 DsType.SizeSmall 12 / Badge 行高 16）",
        ),
        TypeStep(
            role = TypeRole.Overline,
            fontSizeSp = 10f, lineHeightSp = 14f, weight = 600,
            letterSpacingSp = 0.8f, maxLines = 1,
            purpose = "极小注 / 分组眉题（对齐 DsType.SizeCaption 10，字距放宽）",
        ),
        TypeStep(
            role = TypeRole.Mono,
            fontSizeSp = 13f, lineHeightSp = 18f, weight = 400,
            letterSpacingSp = 0f, maxLines = 3,
            purpose = "等宽：时间串 / 课表编号",
        ),
    )

    /**
     * This must stay below steps, because object properties initialise in declaration order and
     * placing it first would read steps before steps is set. If two steps shared a role,
     * associateBy would keep the later one, so lookups would see only that step.
     */
    private val byRole: Map<TypeRole, TypeStep> = steps.associateBy { it.role }

    /** 全部角色列表（顺序同 [steps]）。 */
    val roles: List<TypeRole> = steps.map { it.role }

    /** 取指定角色的字号登记；未知即 fail-fast。 */
    fun step(role: TypeRole): TypeStep =
        byRole.getValue(role)

    /**
     * This is the same lookup as step(), but it yields null for a role with no entry, where step()
     * throws NoSuchElementException from getValue.
     */
    fun stepOrNull(role: TypeRole): TypeStep? = byRole[role]

    /**
     * These are custom getters with no backing field, so each access repeats the map lookup. All
     * twelve roles used here have entries in steps.
     */
    val display get() = step(TypeRole.Display)
    val pageTitle get() = step(TypeRole.PageTitle)
    val title get() = step(TypeRole.Title)
    val sectionTitle get() = step(TypeRole.SectionTitle)
    val body get() = step(TypeRole.Body)
    val bodyEmphasis get() = step(TypeRole.BodyEmphasis)
    val label get() = step(TypeRole.Label)
    val labelStrong get() = step(TypeRole.LabelStrong)
    val caption get() = step(TypeRole.Caption)
    val overline get() = step(TypeRole.Overline)
    val numeric get() = step(TypeRole.Numeric)
    val mono get() = step(TypeRole.Mono)

    /**
     * 计算在给定字体缩放系数（fontScale）下的"实际绘制字号"——基线字号 × fontScale。
     * fontScale 钳位到 [0.85, 2.0] 区间，避免异常输入传成负/零。
     */
    fun effectiveSizeSp(step: TypeStep, fontScale: Float): Float {
        // For example, Body at 15sp with fontScale 1.3 gives 19.5sp. A scale of 0.5 clamps to 0.85
        // and gives 12.75sp, and 3.0 clamps to 2.0 and gives 30sp.
        val s = fontScale.coerceIn(0.85f, 2.0f)
        return step.fontSizeSp * s
    }

    /**
     * 计算在给定字体缩放系数下的"实际行数上限"。
     * 范围：fontScale <= 1.15 保持原值；1.15 < fontScale <= 1.5 按缩放比例缩减（至少 1 行）；
     * fontScale > 1.5 标题类锁单行、其余保持原值；无上限返回 Int.MAX_VALUE。
     */
    fun adaptMaxLines(step: TypeStep, fontScale: Float): Int {
        // This is checked before clamping and dividing, so the unlimited sentinel is never scaled
        // down into a finite count.
        if (step.maxLines == Int.MAX_VALUE) return Int.MAX_VALUE
        val s = fontScale.coerceIn(0.85f, 2.0f)
        return when {
            // Scales below 1 are clamped up to 0.85 and also land here, so the limit stays
            // unchanged.
            s <= 1.15f -> step.maxLines
            // For example, Caption's 4 lines at scale 1.3 give floor(3.08) = 3, and Label's 3 at
            // 1.5 give 2. Numeric's 1 at 1.2 floors to 0, which the lower bound lifts back to 1.
            s <= 1.5f -> floor(step.maxLines / s).toInt().coerceAtLeast(1)
            else -> when (step.role) {
                // 大字号下标题类强制单行；正文 / 注记保留语义行数
                TypeRole.Display, TypeRole.PageTitle, TypeRole.Title, TypeRole.SectionTitle -> 1
                else -> step.maxLines
            }
        }
    }

    /** 字号下限（sp）。除 Overline 外，任何角色的 [TypeStep.fontSizeSp] 不得低于此。 */
    const val MinAccessibleSizeSp: Float = 12.0f

    /** 行高上限倍率。lineHeight / fontSize 不得 > 此（防过稀）。 */
    const val MaxLineHeightRatio: Float = 1.8f

    /** 行高下限倍率。lineHeight / fontSize 不得 < 此（中文 / 长文需要更宽裕行距）。 */
    const val MinLineHeightRatio: Float = 1.15f
}
