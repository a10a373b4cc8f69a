/*
 * Holds the clinic screen's fixed list content. It has four section headers (departments, doctors
 * on duty, symptom triage and visit tips) and three empty states (no appointment slots for the
 * day, no bookings and no visit records). The last value is a spacer. All of them are created
 * once, when the object is first accessed, and reused after that.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Lambda instances for stateless LazyListScope content in [ClinicScreen]. */
internal object ComposableSingletonsClinicScreenKt {
    internal val header1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "科室", subtitle = "选择科室查看号源")
    }

    /**
     * No subtitle is passed, so CampusSectionHeader must declare a default for it, and that
     * default is what appears here.
     */
    internal val header2: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "出诊医生")
    }

    internal val emptyState1: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "当日暂无号源", body = "换个科室或日期再看看。")
    }

    internal val header3: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "症状分诊", subtitle = "输入主诉，推荐就诊科室")
    }

    internal val header4: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusSectionHeader(title = "就医提示")
    }

    internal val emptyState2: @Composable LazyItemScope.() -> Unit = @Composable {
        // The body text sends the user to the registration tab by its displayed name, so renaming
        // that tab means editing this string too.
        CampusEmptyState(title = "还没有预约", body = "在「挂号」页选一个号源即可预约。")
    }

    internal val emptyState3: @Composable LazyItemScope.() -> Unit = @Composable {
        CampusEmptyState(title = "暂无就诊记录", body = "完成就诊后，病历会归档到这里。")
    }

    /**
     * The spacer height comes from the shared campusBottomSpace(), not from a value fixed in this
     * object.
     */
    internal val spacer1: @Composable LazyItemScope.() -> Unit = @Composable {
        Spacer(Modifier.height(campusBottomSpace()))
    }
}
