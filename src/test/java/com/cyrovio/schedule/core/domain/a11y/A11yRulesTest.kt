package com.cyrovio.schedule.core.domain.a11y

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The accessibility rules the design-system controls rest on, each with an input that breaks it. */
class A11yRulesTest {
    @Test
    fun themeColoursPassContrastAndAFaintPairIsReported() {
        // Title and body text read at AA in both themes; the light placeholder grey (about 1.8:1) is reported.
        val light = ContrastPolicy.report(ContrastPolicy.lightThemePairs()).violations.map { it.purpose }
        assertTrue("占位 / 页面底" in light)
        assertFalse("正文 / 页面底" in light || "标题 / 卡片底" in light)
        assertTrue(ContrastPolicy.darkThemePairs().single { it.purpose == "正文 / 页面底" }.passesAa)
        val faint = ContrastPolicy.pairings(ContrastPolicy.white, listOf("浅灰 / 白" to Rgba(200, 200, 200)))
        assertEquals(listOf("浅灰 / 白"), ContrastPolicy.report(faint).violations.map { it.purpose })
        // Half-transparent black over white is judged as the grey it shows.
        assertEquals(Rgb(128, 128, 128), ContrastPolicy.composite(Rgba(0, 0, 0, 0.5f), ContrastPolicy.white))
    }

    @Test
    fun smallTouchTargetsArePaddedAndTooSmallOnesMustGrow() {
        val icon = DensityPolicy.hitAreaForSquare(24f)
        assertEquals(48f, icon.totalWidthDp, 0.01f)
        assertTrue(icon.meetsMinimum)
        assertTrue(DensityPolicy.shouldEnlargeVisual(DensityPolicy.hitAreaForSquare(10f)))
    }

    @Test
    fun focusAuditFindsAnEmptyTrapAndAMisplacedSkipLink() {
        val order = FocusOrderBuilder()
            .group("dialog", FocusRole.Modal, 0, trapped = true)
            .group("skip", FocusRole.SkipLink, 2)
            .build()
        val issues = FocusOrderAuditor.audit(order)
        assertEquals(3, issues.count { it.severity })
        assertTrue(issues.any { "陷阱组「dialog」" in it.message })
        assertTrue(issues.any { "跳过链接组不是第一个" in it.message })
    }

    @Test
    fun motionFollowsTheSystemAndTheBuiltInTokensPassTheirAudit() {
        assertEquals(emptyList<MotionPolicyIssue>(), MotionPolicy.audit())
        val reduced = MotionPolicy.resolve(MotionPolicyInput(systemReduceMotion = true))
        assertTrue(reduced.instant)
        assertEquals(0, MotionPolicy.durationMillis(reduced, MotionPolicy.tokens.first()))
        // The user's explicit choice wins over the system setting.
        assertFalse(MotionPolicy.resolve(MotionPolicyInput(systemReduceMotion = true, userPreference = MotionUserPreference.AlwaysFull)).reduceMotion)
    }

    @Test
    fun typeScaleAndScreenReaderTextsPassAndBrokenOnesAreReported() {
        assertFalse(TypeScaleAuditor.hasError(TypeScaleAuditor.audit()))
        val tiny = TypeScale.steps.first().copy(fontSizeSp = 9f, lineHeightSp = 8f, weight = 450)
        assertTrue(TypeScaleAuditor.hasError(TypeScaleAuditor.audit(listOf(tiny))))
        assertEquals(emptyList<ScriptIssue>(), ScriptAuditor.audit("刷新", "刷新今日课程"))
        assertTrue(ScriptAuditor.audit("图标", "点击").single().severity)
        assertTrue(ScriptAuditor.audit("空", " ").single().severity)
    }
}
