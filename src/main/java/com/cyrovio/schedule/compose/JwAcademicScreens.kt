package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content blocks used inside lazy list items and column cards.
internal typealias LazyCtx = @Composable LazyItemScope.() -> Unit
/**
 * These blocks run with a ColumnScope receiver, so the calling column stacks their children
 * vertically.
 */
internal typealias ColCtx = @Composable ColumnScope.() -> Unit

/**
 * Each block is one top-level lambda that screens pass as item content, so it is not rebuilt per
 * call.
 */
internal val courseSettingsTitle: LazyCtx = { AhutSectionTitle("课程设置总表") }
internal val emptyTrainingPlan: LazyCtx = { EmptyHintCard("暂无培养方案数据") }
internal val loadingTrainingPlan: LazyCtx = { LoadingCard("正在加载培养方案…") }

internal val teachingProgressTitle: LazyCtx = { AhutSectionTitle("教学进度") }
internal val emptyTeachingProgress: LazyCtx = { EmptyHintCard("当前暂无教学进度数据", "教学进度通常由教务处统一安排，学生个人可能暂无数据") }
internal val loadingTeachingProgress: LazyCtx = { LoadingCard("正在加载教学进度…") }

internal val loadingTextbooks: LazyCtx = { LoadingCard("正在加载教材信息…") }
internal val emptyTextbooks: LazyCtx = { EmptyHintCard("该学期暂无教材征订记录", "教务系统未返回教材数据，可能是该学期教材征订尚未开放") }

internal val courseNotesCard: ColCtx = {
    AhutText("📋 调课说明", palTextPrimary, 14, FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    listOf(
        "O 表示整体调课，P 表示部分调课",
        "调课类型分为：整体调课、部分调课",
        "请关注调后的时间和地点变化",
    ).forEach { note ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
            // Because the row aligns to Top, the bullet stays level with the first line of a
            // wrapped note.
            AhutText("·", palTextHelper, 12)
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the note all width left after the bullet, so long notes wrap inside
            // the row instead of running past its edge.
            AhutText(note, palTextBody, 12, modifier = Modifier.weight(1f))
        }
    }
}
internal val adjustmentDetailsTitle: LazyCtx = { AhutSectionTitle("调课/停课明细") }
internal val loadingGeneric: LazyCtx = { LoadingCard("加载中…") }
internal val emptyAdjustments: LazyCtx = { EmptyHintCard("暂无调课/停课记录") }
internal val academicNoticeTitle: LazyCtx = { AhutSectionTitle("教务公告") }

/**
 * Shows LoadingCard's default text.
 */
internal val loadingDefault: LazyCtx = { LoadingCard() }
internal val loadingNotices: LazyCtx = { LoadingCard("加载公告中…") }
internal val emptyNotices: LazyCtx = { EmptyHintCard("暂无教务公告") }
internal val noticeHint: LazyCtx = { EmptyHintCard("点击「刷新」加载教务公告", "公告来自教务系统首页，需要登录后获取") }
