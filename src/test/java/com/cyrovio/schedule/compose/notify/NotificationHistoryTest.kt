package com.cyrovio.schedule.compose.notify

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.cyrovio.schedule.compose.AppViewModel
import com.cyrovio.schedule.core.data.NotificationHistoryStore
import com.cyrovio.schedule.core.data.NotifyChannelKind
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationHistoryTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun historyListsTheRecordedNotificationsAndMarksThemRead() {
        val vm = AppViewModel(ApplicationProvider.getApplicationContext<Application>())
        val store = NotificationHistoryStore(vm.core.prefs)
        store.append("course:c1", "高等数学 即将上课", "08:00-09:40 · 教一 A101", NotifyChannelKind.COURSE)
        store.append("exam:MA101", "线性代数 考试", "2025-01-10 09:00 · 教三 C303", NotifyChannelKind.EXAM)

        rule.setContent { NotificationHistoryRoute(vm, onBack = {}) }

        rule.onNodeWithText("2 条未读 · 共 2 条").assertExists()
        rule.onNodeWithText("高等数学 即将上课").assertExists()
        rule.onNodeWithText("线性代数 考试").assertExists()
        rule.onNodeWithText("全部已读").performClick()
        rule.onNodeWithText("0 条未读 · 共 2 条").assertExists()
        assertEquals(0, store.unreadCount())
    }
}
