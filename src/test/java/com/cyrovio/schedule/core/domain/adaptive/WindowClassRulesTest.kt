package com.cyrovio.schedule.core.domain.adaptive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Window classes and fold splits for a phone, a tablet and a folded device, as the adaptive layouts read them. */
class WindowClassRulesTest {
    @Test
    fun phoneTabletAndFoldGetTheirWidthClassPanesAndHingeSplit() {
        val phone = DevicePresets.phoneCompact.window()
        assertEquals(WindowWidthClass.Compact, phone.widthClass)
        assertFalse(phone.supportsTwoPane)
        val tablet = DevicePresets.tabletLandscape.window()
        assertTrue(tablet.supportsTwoPane && tablet.isLandscape)
        // A very large font keeps even a tablet to one pane.
        assertFalse(DevicePresets.tabletLandscape.window(fontScale = 2f).supportsTwoPane)
        val book = DevicePresets.foldBook
        val split = book.fold.verticalSplit(book.widthDp, book.heightDp)!!
        assertEquals(book.widthDp, split.firstDp + split.secondDp + split.hingeDp, 0.5f)
        assertNull(book.fold.horizontalSplit(book.widthDp, book.heightDp))
        // Bad sizes fall back instead of dividing by zero.
        assertEquals(WindowWidthClass.Compact, WindowSizeClass2.of(Float.NaN, 0f).widthClass)
    }

    @Test
    fun listDetailBackClosesTheDetailThenCollapsesThenLeavesToTheSystem() {
        fun entry(id: String) = PaneEntry(PaneKey(id), id)
        var state = MultiPaneState.initial(entry("课程"), expandedPanes = 2, detail = entry("高数"))
            .openDetail(entry("线代"))
        val first = state.handleBack()
        assertEquals(PaneBackAction.PoppedWithinPane, first.action)
        assertEquals("线代", first.popped?.title)
        state = first.state
        assertEquals(PaneBackAction.CollapsedToSingle, state.handleBack().action)
        val last = state.handleBack().state.handleBack()
        assertEquals(PaneBackAction.ExitedApp, last.action)
        assertFalse(last.consumed)
    }
}
