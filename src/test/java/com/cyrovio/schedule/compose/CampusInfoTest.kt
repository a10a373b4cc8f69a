package com.cyrovio.schedule.compose

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** campus-info: the directory's sections switch by their chips. */
@RunWith(RobolectricTestRunner::class)
class CampusInfoTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun sectionChipShowsItsDirectory() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { CampusInfoScreen(vm) }
        rule.onNodeWithText("快递站").performClick()
        rule.onNodeWithText("菜鸟驿站", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("秀山校区", useUnmergedTree = true).assertExists()
    }
}
