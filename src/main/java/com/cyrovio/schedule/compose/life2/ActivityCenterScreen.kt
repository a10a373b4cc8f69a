/*
 * Renders a second-classroom activity center: a credit summary, a three-way switch between
 * activities, clubs and the user's signups, and a bottom sheet for entering a check-in code. All
 * data comes from the caller as lists, maps and lookup lambdas, and the screen keeps only UI state
 * in remembered variables: the tab, the category filter, the "only mine" toggle and the activity
 * being checked in. ActivityCard chooses its buttons from the signup state and reports presses
 * through onSignUp and onCancelSignUp with the activity id. Its check-in button sets
 * checkInActivity, which shows CampusCheckInSheet; confirming the sheet clears that state and then
 * calls onCheckIn with the id and the trimmed code.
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
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.ActivityCategory
import com.cyrovio.schedule.core.data.campus.CampusActivity
import com.cyrovio.schedule.core.data.campus.Club
import com.cyrovio.schedule.core.data.campus.SignupRecord
import com.cyrovio.schedule.core.data.campus.SignupState

/** 二课堂活动中心：学分概览 + 活动 / 社团 / 我的 三个分页。 */
@Composable
fun CampusActivityCenterScreen(
    activities: List<CampusActivity>,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    clubs: List<Club> = emptyList(),
    signups: List<SignupRecord> = emptyList(),
    totalCredit: Double = 0.0,
    creditByCategory: Map<ActivityCategory, Double> = emptyMap(),
    signupStateOf: (String) -> SignupState? = { null },
    clubOf: (CampusActivity) -> Club? = { null },
    onSignUp: (String) -> Unit = {},
    onCancelSignUp: (String) -> Unit = {},
    onCheckIn: (String, String) -> Unit = { _, _ -> },
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null,
) {
    // The tab index follows the order of the options in the chips below, so reordering those
    // options changes which branch of the when each chip opens.
    var tab by remember { mutableIntStateOf(0) }           // 0 活动 / 1 社团 / 2 我的
    // The value is one less than the chip index, because chip 0 is "全部". Selecting chip 3, for
    // example, stores 2 and matches activities whose label equals categories[3].
    var categoryFilter by remember { mutableIntStateOf(-1) } // -1 全部，否则 ActivityCategory 序号
    // When set, an activity passes if signupStateOf returns any non-null state for it, including
    // CANCELLED or MISSED.
    var onlyMine by remember { mutableStateOf(false) }
    // A non-null value makes the check-in sheet at the bottom of this function compose; setting it
    // back to null removes the sheet.
    var checkInActivity by remember { mutableStateOf<CampusActivity?>(null) }

    // Index 0 is the "all" entry, followed by the labels in enum order. Filtering compares labels,
    // not enum values, so categories sharing a label would match each other.
    val categories = listOf("全部") + ActivityCategory.entries.map { it.label }
    // This is recomputed only when a key changes. Because the signupStateOf lambda is a key,
    // passing a new lambda instance also forces a new filter pass.
    val filtered = remember(activities, categoryFilter, onlyMine, signupStateOf) {
        activities.filter { a ->
            (categoryFilter < 0 || a.category.label == categories[categoryFilter + 1]) &&
                (!onlyMine || signupStateOf(a.id) != null)
        }
    }

    // The subtitle shows totalCredit with one decimal, so 3.0 appears as "3.0", formatted in the
    // default locale.
    CampusScaffold(
        title = "活动中心",
        onBack = onBack,
        modifier = modifier,
        subtitle = "第二课堂 %.1f 学分".format(totalCredit),
        actions = {
            if (signups.any { it.state == SignupState.WAITLIST }) {
                // The warning badge appears as soon as at least one signup is waitlisted.
                DsBadge("候补中", kind = DsBadgeKind.Warning)
            }
        },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Emptiness is judged from activities and clubs only; signups are ignored, so
                    // a user with signups but no listed activities still counts as empty.
                    CampusStateHost(
                        isLoading = isLoading,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                        isEmpty = activities.isEmpty() && clubs.isEmpty(),
                        loadingText = "正在加载活动…",
                        failureTitle = "活动数据加载失败",
                        emptyTitle = "暂无活动",
                        emptyDetail = "接入活动数据源后，这里会列出讲座、竞赛与社团招新。",
                    ) {
                        // 学分概览
                        val byCat = creditByCategory.entries.take(3)
                            .map { CampusMetric(it.key.label, "%.1f".format(it.value)) }
                            .ifEmpty { listOf(CampusMetric("待签到", signups.count { it.state == SignupState.SIGNED }.toString())) }
                        Column {
                            // The metrics are the first three entries of creditByCategory in map
                            // iteration order. When the map is empty, they fall back to a single
                            // "待签到" metric counting SIGNED records.
                            CampusStatHead(
                                title = "第二课堂学分",
                                value = "%.1f".format(totalCredit),
                                unit = "学分",
                                caption = "已签到 ${signups.count { it.state == SignupState.CHECKED_IN }} 场活动",
                                metrics = byCat,
                            )
                            Spacer(Modifier.height(10.dp))
                            // This chip row drives tab and stays in the header item, so it is
                            // shown whichever tab is active.
                            CampusFilterChips(
                                options = listOf("活动", "社团", "我的"),
                                selectedIndex = tab,
                                onSelected = { tab = it },
                            )
                        }
                    }
                }
            }

            // Only 0, 1 and 2 add items; any other tab value leaves just the header and the bottom
            // spacer.
            when (tab) {
                0 -> { // 活动
                    item {
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            // The conversion goes both ways: the selected chip is categoryFilter +
                            // 1, and a tap stores i - 1, so tapping "全部" (i = 0) restores -1.
                            CampusFilterChips(
                                options = categories,
                                selectedIndex = categoryFilter + 1,
                                onSelected = { i -> categoryFilter = i - 1 },
                            )
                            Spacer(Modifier.height(8.dp))
                            // The button label, fill and tone all flip with onlyMine, so the
                            // active state is visible on the button itself.
                            CampusActionButton(
                                text = if (onlyMine) "看全部活动" else "只看我报名的",
                                onClick = { onlyMine = !onlyMine },
                                filled = onlyMine,
                                tone = if (onlyMine) CampusButtonTone.Primary else CampusButtonTone.Neutral,
                            )
                        }
                    }
                    // Items are keyed by activity id, which must be unique within filtered because
                    // LazyColumn rejects duplicate keys. Check-in here only opens the sheet and
                    // calls nothing outward.
                    items(filtered, key = { it.id }) { a ->
                        ActivityCard(
                            a, signupStateOf(a.id), clubOf(a)?.name.orEmpty(),
                            onSignUp = { onSignUp(a.id) },
                            onCancel = { onCancelSignUp(a.id) },
                            onCheckIn = { checkInActivity = a },
                        )
                    }
                    // The empty message depends on which filter emptied the list: no signups at
                    // all, or no match for the chosen category.
                    if (filtered.isEmpty()) {
                        item {
                            CampusEmptyState(
                                if (onlyMine) "还没有报名任何活动" else "没有符合条件的活动",
                                subtitle = if (onlyMine) "去「活动」页挑一个感兴趣的吧。" else "换个分类或关掉「只看我报名的」。",
                            )
                        }
                    }
                }
                1 -> { // 社团
                    item { CampusSectionHeader(title = "社团", value = "${clubs.size} 个社团") }
                    // Clubs are keyed by id, so club ids must be unique.
                    items(clubs, key = { it.id }) { c -> ClubCard(c) }
                    if (clubs.isEmpty()) {
                        item { CampusEmptyState("暂无社团") }
                    }
                }
                2 -> { // 我的
                    item { CampusSectionHeader(title = "我的报名", value = "共 ${signups.size} 条") }
                    // The activity is found by a linear search on activityId and is null when the
                    // record's activity is not in activities; SignupCard receives that null.
                    items(signups, key = { it.id }) { r ->
                        val a = activities.find { it.id == r.activityId }
                        SignupCard(r, a) { }
                    }
                    if (signups.isEmpty()) {
                        item { CampusEmptyState("还没有报名任何活动", subtitle = "去「活动」页挑一个感兴趣的吧。") }
                    }
                }
            }

            // A trailing spacer leaves room after the last item on every tab.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }

    // 签到码输入
    checkInActivity?.let { a ->
        CampusCheckInSheet(
            activityTitle = a.title,
            onDismiss = { checkInActivity = null },
            onConfirm = { code -> checkInActivity = null; onCheckIn(a.id, code) },
        )
    }
}

/** 活动卡片：含容量标识与按状态变化的操作按钮。 */
@Composable
private fun ActivityCard(
    activity: CampusActivity,
    state: SignupState?,
    clubName: String,
    onSignUp: () -> Unit,
    onCancel: () -> Unit,
    onCheckIn: () -> Unit,
) {
    // The card stacks a details column above an action row whose buttons depend on state.
    CampusCard {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(activity.title, DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700),
                        modifier = Modifier.weight(1f), maxLines = 2)
                    Spacer(Modifier.width(6.dp))
                    DsBadge(activity.category.label, kind = DsBadgeKind.Neutral)
                }
                Spacer(Modifier.height(4.dp))
                // toLocalTime().toString() gives HH:mm or a longer form with seconds; take(5)
                // keeps HH:mm, so 09:30:15 shows as "09:30".
                DsText(
                    "${activity.startsAt.toLocalDate()} ${activity.startsAt.toLocalTime().toString().take(5)}",
                    DsType.helper, maxLines = 1,
                )
                // The location line and its spacer are skipped together when the location is
                // empty.
                if (activity.location.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    DsText(activity.location, DsType.helper, maxLines = 1)
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The remaining-seats badge is shown only for limited capacity; it turns to
                    // Warning once the activity is full.
                    if (activity.capacity > 0) {
                        DsBadge("余 ${activity.remaining}", kind = if (activity.full) DsBadgeKind.Warning else DsBadgeKind.Success)
                        Spacer(Modifier.width(6.dp))
                    }
                    // The credit badge is hidden for zero or negative credit.
                    if (activity.creditPoints > 0) {
                        DsBadge("${activity.creditPoints} 学分", kind = DsBadgeKind.Primary)
                        Spacer(Modifier.width(6.dp))
                    }
                    if (clubName.isNotEmpty()) {
                        DsText(clubName, DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                    }
                }
                if (activity.description.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    DsText(activity.description, DsType.helper, maxLines = 4)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A null state means the user has no record for this activity; each SignupState value
            // maps to its own set of buttons.
            when (state) {
                // A full activity still calls onSignUp; only the label changes to offer a waitlist
                // signup.
                null -> CampusActionButton(
                    if (activity.full) "候补报名" else "立即报名",
                    onSignUp,
                    filled = true,
                )
                SignupState.WAITLIST -> CampusActionButton("取消候补", onCancel, tone = CampusButtonTone.Error)
                SignupState.SIGNED -> {
                    // Only SIGNED offers check-in, alongside cancelling the signup.
                    CampusActionButton("签到", onCheckIn, filled = true)
                    Spacer(Modifier.width(8.dp))
                    CampusActionButton("取消报名", onCancel, tone = CampusButtonTone.Error)
                }
                // Completed states render a disabled button with a no-op handler, serving as a
                // status label.
                SignupState.CHECKED_IN -> CampusActionButton("已签到", {}, enabled = false, tone = CampusButtonTone.Success)
                // A cancelled signup can sign up again through the same onSignUp callback.
                SignupState.CANCELLED -> CampusActionButton("重新报名", onSignUp, tone = CampusButtonTone.Neutral)
                SignupState.MISSED -> CampusActionButton("缺席", {}, enabled = false, tone = CampusButtonTone.Neutral)
            }
        }
    }
}

/**
 * The sheet is always opened with open = true; its visibility is controlled by whether the caller
 * composes it at all.
 */
@Composable
private fun CampusCheckInSheet(
    activityTitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The code is remembered only while the sheet stays in composition, so closing and reopening
    // the sheet starts with an empty field.
    var code by remember { mutableStateOf("") }
    DsBottomSheet(open = true, onDismiss = onDismiss, title = "活动签到") {
        DsText(activityTitle, DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W600), maxLines = 2)
        Spacer(Modifier.height(12.dp))
        CampusTextField(code, { code = it }, label = "签到码")
        Spacer(Modifier.height(16.dp))
        // Confirming is disabled while the field is blank, and the code is trimmed before it is
        // passed on, so " 1234 " is sent as "1234".
        CampusActionButton("确认签到", { onConfirm(code.trim()) },
            modifier = Modifier.fillMaxWidth(), enabled = code.isNotBlank(), filled = true)
        Spacer(Modifier.height(8.dp))
    }
}
