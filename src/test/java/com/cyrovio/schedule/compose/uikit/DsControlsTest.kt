package com.cyrovio.schedule.compose.uikit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.cyrovio.schedule.compose.ui.AhutTheme
import com.cyrovio.schedule.compose.uikit2.formatChartNumber
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DsControlsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun segmentedControlReportsTheTappedSegment() {
        var selected = 0
        rule.setContent {
            AhutTheme(darkTheme = false) {
                var index by remember { mutableIntStateOf(0) }
                DsSegmented(listOf("日", "周", "月"), index, { index = it; selected = it })
            }
        }
        rule.onNodeWithText("月").performClick()
        rule.waitForIdle()
        assertEquals(2, selected)
        rule.onNodeWithText("周").performClick()
        rule.waitForIdle()
        assertEquals(1, selected)
    }

    @Test
    fun dropdownRowShowsTheLabelOfThePickedOption() {
        var reported = ""
        rule.setContent {
            AhutTheme(darkTheme = false) {
                var value by remember { mutableStateOf("15") }
                DsDropdownRow(
                    title = "提前提醒",
                    options = listOf(DsPickerOption("提前 5 分钟", "5"), DsPickerOption("提前 15 分钟", "15")),
                    selectedValue = value,
                    onSelect = { value = it; reported = it },
                )
            }
        }
        rule.onNodeWithText("提前 15 分钟").assertIsDisplayed()
        rule.onNodeWithText("提前提醒").performClick()
        rule.onNodeWithText("提前 5 分钟").performClick()
        rule.waitForIdle()
        assertEquals("5", reported)
        rule.onNodeWithText("提前 5 分钟").assertIsDisplayed()
    }

    @Test
    fun datePickerConfirmsTheDateItOpensAt() {
        var picked = ""
        rule.setContent {
            AhutTheme(darkTheme = false) {
                DsDatePickerDialog(visible = true, initialYear = 2026, initialMonth = 3, initialDay = 2, onResult = { y, m, d -> picked = "$y-$m-$d" })
            }
        }
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertEquals("2026-3-2", picked)
    }

    @Test
    fun chartNumbersKeepTheirTenthAndSign() {
        assertEquals("2.3", formatChartNumber(2.3f))
        assertEquals("-1.5", formatChartNumber(-1.5f))
    }

    @Test
    fun tapOnSheetContentDoesNotDismissIt() {
        var dismissed = false
        rule.setContent {
            AhutTheme(darkTheme = false) {
                DsBottomSheet(visible = true, title = "筛选", onDismissRequest = { dismissed = true }) {
                    DsText("只看本周", DsType.body)
                }
            }
        }
        rule.onNodeWithText("只看本周").performClick()
        rule.waitForIdle()
        assertEquals(false, dismissed)
    }
}
