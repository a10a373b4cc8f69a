/*
 * Renders the campus sports screen with three tabs: venue booking, exercise check-ins, and fitness
 * standards with results. All data and actions come in as parameters, and the screen keeps only UI
 * selection state: the active tab, the venue-kind filter and the venue picked for a check-in.
 * Tapping a venue card's check-in button or a quick-start row sets that venue, which opens the
 * minutes sheet at the bottom. Confirming the sheet clears the venue and reports the venue id and
 * minutes through onCheckIn. The fitness text helpers at the end build threshold labels through
 * trimFitnessValue.
 */
package com.cyrovio.schedule.compose.life2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBottomSheet
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsEmptyState
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.BookingState
import com.cyrovio.schedule.core.data.campus.FitnessItem
import com.cyrovio.schedule.core.data.campus.FitnessResult
import com.cyrovio.schedule.core.data.campus.FitnessStandard
import com.cyrovio.schedule.core.data.campus.SportCheckIn
import com.cyrovio.schedule.core.data.campus.SportVenue
import com.cyrovio.schedule.core.data.campus.VenueBooking
import com.cyrovio.schedule.core.data.campus.VenueKind
import java.util.Locale

/**
 * 体育页：场馆预约、运动打卡、体测标准与成绩。
 */
@Composable
fun CampusSportScreen(
    venues: List<SportVenue>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    bookings: List<VenueBooking> = emptyList(),
    checkIns: List<SportCheckIn> = emptyList(),
    standards: List<FitnessStandard> = emptyList(),
    fitnessResults: List<FitnessResult> = emptyList(),
    freeSlotsOf: (SportVenue, String) -> List<Pair<Int, Int>> = { _, _ -> emptyList() },
    onBook: (venueId: String, date: String, start: Int, end: Int) -> Unit = { _, _, _, _ -> },
    onCancelBooking: (String) -> Unit = {},
    onCheckIn: (venueId: String, minutes: Int) -> Unit = { _, _ -> },
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    bookingDate: String = "",
    monthlyMinutes: Int = 0,
    checkInStreak: Int = 0,
) {
    // Index into tabLabels. The when below handles only 0, 1 and 2, so any other value would
    // render the header with no tab body.
    var tab by remember { mutableIntStateOf(0) }
    // -1 means no kind filter. The chip index is filterIndex + 1 because filterLabels puts "全部"
    // first. For example, chip 0 gives -1 and shows every venue, while chip 2 gives 1 and matches
    // filterLabels[2], the second VenueKind label.
    var filterIndex by remember { mutableIntStateOf(-1) }
    var bookingVenue by remember { mutableStateOf<SportVenue?>(null) }
    // Non-null exactly while the check-in minutes sheet is shown for this venue.
    var selectedVenue by remember { mutableStateOf<SportVenue?>(null) }

    val tabLabels = listOf("场馆预约", "运动打卡", "体测标准")
    val filterLabels = listOf("全部") + VenueKind.entries.map { it.label }
    // Recomputed only when venues or filterIndex change. The match is by label text, not by enum
    // value, so kinds that share a label are filtered together.
    val shownVenues = remember(venues, filterIndex) {
        venues.filter { filterIndex < 0 || it.kind.label == filterLabels[filterIndex + 1] }
    }
    // Shown as the scaffold subtitle, while the badge in actions appears only for a streak above
    // zero.
    val summary = "本月 ${campusDurationText(monthlyMinutes)} · 连续 $checkInStreak 天"

    CampusScaffold(
        title = "体育",
        onBack = onBack,
        modifier = modifier,
        subtitle = summary,
        actions = {
            if (checkInStreak > 0) DsBadge("连续 $checkInStreak 天", DsBadgeKind.Success)
        },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // The empty case needs both venues and standards to be empty; bookings,
                    // check-ins and results do not count toward it. The stat head and tab chips
                    // are passed as this host's content.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = venues.isEmpty() && standards.isEmpty(),
                        loadingText = "正在加载体育场馆…",
                        errorTitle = "体育数据加载失败",
                        emptyTitle = "暂无场馆信息",
                        emptyMessage = "接入场馆数据后，这里会显示空闲时段、体测标准与打卡记录。",
                    ) {
                        Column {
                            CampusStatHead(
                                eyebrow = "本月运动",
                                mainValue = "$monthlyMinutes",
                                mainUnit = "分钟",
                                caption = "连续打卡 $checkInStreak 天",
                                metrics = listOf(
                                    CampusMetric("场馆", "${venues.size}"),
                                    CampusMetric("预约", "${bookings.count { it.state == BookingState.RESERVED }}"),
                                    CampusMetric("打卡", "${checkIns.size}"),
                                    CampusMetric("体测项", "${standards.size}"),
                                ),
                            )
                            Spacer(Modifier.height(10.dp))
                            CampusFilterChips(tabLabels, tab, { tab = it })
                        }
                    }
                }
            }

            // Each branch adds its own items to the same LazyColumn, so switching tabs replaces
            // everything below the header item.
            when (tab) {
                0 -> {
                    item {
                        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                            // Maps the chip index back to the filter by subtracting one, the
                            // inverse of the +1 used for the selected chip.
                            CampusFilterChips(filterLabels, filterIndex + 1, { filterIndex = it - 1 })
                        }
                    }
                    // Venue ids serve as lazy-list keys, so they must be unique within
                    // shownVenues.
                    items(shownVenues, key = { it.id }) { venue ->
                        SportVenueCard(
                            venue,
                            bookingDate,
                            freeSlotsOf(venue, bookingDate),
                            { start, end -> onBook(venue.id, bookingDate, start, end) },
                        ) {
                            // The trailing lambda is the card's check-in action. Setting
                            // selectedVenue opens the minutes sheet.
                            selectedVenue = venue
                        }
                    }
                    // Also shown when venues exist but the current kind filter excludes all of
                    // them.
                    if (shownVenues.isEmpty()) {
                        item {
                            DsEmptyState(
                                title = "本周暂无场馆",
                                message = "接入场馆预约数据后，这里会展开可预约的运动场馆。",
                                icon = "🏟️",
                            )
                        }
                    }
                    if (bookings.isNotEmpty()) {
                        item { CampusSectionHeader("我的预约", subtitle = "共 ${bookings.size} 条") }
                        items(bookings, key = { it.id }) { booking ->
                            BookingItem(booking, onCancelBooking, venues)
                        }
                    }
                }

                1 -> {
                    item { CampusSectionHeader("打卡记录", subtitle = "共 ${checkIns.size} 次") }
                    // Check-in ids key these rows, and the quick-start rows below use a "quick-"
                    // prefix so their venue-id keys cannot collide with check-in ids in the same
                    // list.
                    items(checkIns, key = { it.id }) { CheckInItem(it, venues) }
                    if (checkIns.isEmpty()) {
                        item {
                            DsEmptyState(
                                title = "还没有运动打卡",
                                message = "选择场馆记录一次锻炼，系统会同步累计时长与连续打卡。",
                                icon = "🏃",
                            )
                        }
                    }
                    item {
                        CampusSectionHeader("快速开始", subtitle = "记录一次") {
                            DsText("选场馆", style = DsType.helper.copy(color = DsColor.primary))
                        }
                    }
                    items(venues, key = { "quick-${it.id}" }) { venue ->
                        QuickStartItem(venue) { selectedVenue = venue }
                    }
                }

                2 -> {
                    item { CampusSectionHeader("体测标准", subtitle = "共 ${standards.size} 个项目") }
                    // Keyed by the fitness item's name, so two standards for the same item would
                    // produce duplicate keys.
                    items(standards, key = { it.item.name }) { StandardItem(it) }
                    if (standards.isEmpty()) {
                        item {
                            DsEmptyState(
                                title = "暂无体测标准",
                                message = "接入体测项目与成绩后，这里会展示合格线和进度。",
                                icon = "📏",
                            )
                        }
                    }
                    if (fitnessResults.isNotEmpty()) {
                        item {
                            CampusSectionHeader("成绩记录")
                        }
                        // No key is given, so these rows are tracked by position.
                        items(fitnessResults) { FitnessResultItem(it) }
                    }
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
        }
    }

    // Placed outside the scaffold, so the sheet is tied only to selectedVenue. The selection is
    // cleared before onCheckIn runs, which closes the sheet even if the callback fails.
    selectedVenue?.let { venue ->
        CampusCheckInMinutesSheet(
            venueName = venue.name,
            onDismiss = { selectedVenue = null },
            onConfirm = { minutes ->
                selectedVenue = null
                onCheckIn(venue.id, minutes)
            },
        )
    }
}

/** 场馆卡：名称/类型/费用、空闲时段预约与运动打卡。 */
@Composable
internal fun SportVenueCard(
    venue: SportVenue,
    dateLabel: String,
    slots: List<Pair<Int, Int>>,
    onBook: (start: Int, end: Int) -> Unit,
    onCheckIn: () -> Unit,
) {
    CampusCard {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(
                        text = venue.name,
                        style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700),
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(6.dp))
                    DsBadge(venue.kind.label, DsBadgeKind.Neutral)
                }
                Spacer(Modifier.height(4.dp))
                DsText(
                    text = buildString {
                        // A blank building string falls back to a placeholder, so the line never
                        // starts with the separator.
                        append(venue.building.ifBlank { "位置未提供" })
                        // The fee is held in cents, and zero or any negative value is labelled
                        // free.
                        append(if (venue.hourlyFeeCents > 0) " · ${yuanLabel(venue.hourlyFeeCents)}/小时" else " · 免费")
                    },
                    style = DsType.helper,
                    maxLines = 1,
                )
                if (venue.facilities.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    CampusTagRow(venue.facilities)
                }
            }
            Spacer(Modifier.width(8.dp))
            CampusActionButton(
                label = "打卡",
                tone = CampusButtonTone.Success,
                onClick = onCheckIn,
            )
        }

        Spacer(Modifier.height(10.dp))
        DsText(
            text = if (venue.requiresBooking) "空闲时段（$dateLabel）" else "随到随用，无需预约",
            style = DsType.sectionHeader,
            maxLines = 1,
        )
        Spacer(Modifier.height(6.dp))
        // Branch order matters here. A venue that needs no booking shows the walk-in note even
        // when slots are not empty, and only bookable venues reach the fully-booked or slot-button
        // cases.
        when {
            !venue.requiresBooking -> DsText(
                "该场馆不占用名额，直接前往即可。",
                style = DsType.helper,
                maxLines = 2,
            )
            slots.isEmpty() -> DsText(
                "当天已约满，换一天试试。",
                style = DsType.helper,
                maxLines = 2,
            )
            else -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most four slots become buttons. The start and end values print as whole
                // hours, so (18, 20) reads "18:00-20:00" and (8, 9) reads "8:00-9:00".
                slots.take(4).forEach { (start, end) ->
                    CampusActionButton(
                        label = "$start:00-$end:00",
                        tone = CampusButtonTone.Neutral,
                        onClick = { onBook(start, end) },
                    )
                }
            }
        }
    }
}

/** 运动打卡时长选择弹窗。 */
@Composable
private fun CampusCheckInMinutesSheet(
    venueName: String,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    val options = listOf(30, 45, 60, 90)
    // Index 2 preselects 60 minutes. The state starts fresh each time the sheet enters
    // composition, because the screen removes the sheet whenever selectedVenue is null.
    var selected by remember { mutableIntStateOf(2) }
    DsBottomSheet(
        isOpen = true,
        onDismiss = onDismiss,
        title = "运动打卡",
    ) {
        DsText(
            text = venueName,
            style = DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600),
            maxLines = 1,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The tone and selected flag both follow the remembered index, so exactly one option
            // is highlighted at a time.
            options.forEachIndexed { index, minutes ->
                CampusActionButton(
                    label = "$minutes 分",
                    tone = if (index == selected) CampusButtonTone.Primary else CampusButtonTone.Neutral,
                    selected = index == selected,
                    onClick = { selected = index },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // Sends the minutes value, not the index, so options[2] yields 60.
        CampusActionButton(
            label = "确认打卡",
            selected = true,
            onClick = { onConfirm(options[selected]) },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * A non-null upper bound gives a range and ignores direction. Otherwise higherIsBetter chooses the
 * ≥ or ≤ sign. For example, lower 60.0 with no upper, higherIsBetter true and unit "分" gives "≥ 60
 * 分". With upper 7.5 instead, it gives "60 ~ 7.5 分".
 */
internal fun fitnessBoundText(item: FitnessItem, lower: Double, upper: Double?): String {
    val unit = item.unit
    return when {
        upper != null -> "${trimFitnessValue(lower)} ~ ${trimFitnessValue(upper)} $unit"
        // The trim at the end drops the trailing space left when the unit is empty.
        item.higherIsBetter -> "≥ ${trimFitnessValue(lower)} $unit"
        else -> "≤ ${trimFitnessValue(lower)} $unit"
    }.trim()
}

/**
 * Uses the same sign rule as the single-bound case above. For example, value 7.46 with
 * higherIsBetter false and unit "秒" gives "≤ 7.5 秒".
 */
internal fun fitnessCompareText(item: FitnessItem, value: Double): String =
    "${if (item.higherIsBetter) "≥" else "≤"} ${trimFitnessValue(value)} ${item.unit}".trim()

/**
 * Locale.ROOT fixes the decimal point as "." so removeSuffix(".0") can match. One decimal place is
 * kept, and a zero decimal is dropped, so 12.0 gives "12", 12.04 rounds to "12.0" and gives "12",
 * and 12.36 gives "12.4".
 */
internal fun trimFitnessValue(value: Double): String =
    String.format(Locale.ROOT, "%.1f", value).removeSuffix(".0")
