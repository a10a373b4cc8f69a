/*
 * Renders the sync conflict screen from a SyncConflictUiState snapshot and passes every user
 * action up through callbacks without changing any state here. The top-level composable shows
 * error banners first, then either a loading block or an empty block that ends the scroll column
 * early. Otherwise it shows the strategy picker, the action row and one card per conflict. Each
 * card lists field rows whose chips report a FieldChoice: the card adds the field name and the
 * screen adds the record id before calling onFieldChoice. Selection marks come only from
 * state.strategy and each field's choice, so a tap shows nothing until the caller supplies a new
 * state.
 */
package com.cyrovio.schedule.compose.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDivider
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsContinuousShape
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.core.data.sync.FieldChoice
import com.cyrovio.schedule.core.data.sync.MergeStrategy

/**
 * 冲突处理页。
 *
 * 展示冲突摘要、全局合并策略单选、「全部按推荐 / 提交合并」操作栏，
 * 以及逐条冲突的字段级列表（含推荐标记）。
 */
@Composable
fun SyncConflictScreen(
    state: SyncConflictUiState,
    onStrategyChange: (MergeStrategy) -> Unit,
    onFieldChoice: (recordId: String, field: String, choice: FieldChoice) -> Unit,
    onUseRecommended: () -> Unit,
    onResolve: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DsColor.bgPage)
            .dsSafeHorizontal(),
    ) {
        // The pill shows the conflict count, for example 3 conflicts give "3 条". An empty list
        // passes null instead of "0 条".
        SyncTopBar(
            title = "冲突处理",
            onBack = onBack,
            pillText = if (state.conflicts.isNotEmpty()) "${state.conflicts.size} 条" else null,
        )

        // weight(1f) gives this column the height left after the top bar, so only the content
        // below the bar scrolls while the bar stays in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 1) 错误
            if (state.error != null) {
                // Only the load error gets an action, and it is wired to onRetry. The banners come
                // before the loading and empty checks, so they stay visible in those states too.
                SyncErrorBanner(
                    message = state.error,
                    onAction = onRetry,
                )
            }
            if (state.resolveError != null) {
                // The resolve error banner has no action. Both banners can appear together when
                // both errors are set.
                SyncErrorBanner(message = state.resolveError)
            }

            // 2) 加载
            if (state.loading) {
                // Loading is checked before emptiness, so the loading block wins even when stale
                // conflicts are still in the list.
                SyncStateBlock(
                    kind = SyncStateKind.Loading,
                    title = "正在比对两台设备的差异",
                    body = "逐条字段核对，稍等一下",
                )
                // Returns from the inner Column's content lambda only. This skips the strategy
                // picker, the buttons and the list, but the top bar is still drawn.
                return@Column
            }

            // 3) 空（无冲突）
            if (state.conflicts.isEmpty()) {
                SyncStateBlock(
                    kind = SyncStateKind.Empty,
                    title = "没有需要处理的冲突",
                    body = "两台设备的数据已经对齐了",
                )
                // With no conflicts there is nothing to merge, so the strategy and submit controls
                // are hidden as well.
                return@Column
            }

            // 4) 全局合并策略
            DsSectionHeader(title = "合并策略")
            // Exactly these four strategies get a row, in this fixed order. Selection is an
            // equality check on state.strategy, so a value that matches none of them leaves every
            // dot empty.
            SyncCard {
                MergeStrategyOption(
                    title = MergeStrategy.NewestWins.label,
                    desc = MergeStrategy.NewestWins.description,
                    selected = state.strategy == MergeStrategy.NewestWins,
                    onClick = { onStrategyChange(MergeStrategy.NewestWins) },
                )
                // Dividers go only between options, never after the last one.
                DsDivider(indent = 14.dp)
                MergeStrategyOption(
                    title = MergeStrategy.LocalWins.label,
                    desc = MergeStrategy.LocalWins.description,
                    selected = state.strategy == MergeStrategy.LocalWins,
                    onClick = { onStrategyChange(MergeStrategy.LocalWins) },
                )
                DsDivider(indent = 14.dp)
                MergeStrategyOption(
                    title = MergeStrategy.RemoteWins.label,
                    desc = MergeStrategy.RemoteWins.description,
                    selected = state.strategy == MergeStrategy.RemoteWins,
                    onClick = { onStrategyChange(MergeStrategy.RemoteWins) },
                )
                DsDivider(indent = 14.dp)
                MergeStrategyOption(
                    title = MergeStrategy.Manual.label,
                    desc = MergeStrategy.Manual.description,
                    selected = state.strategy == MergeStrategy.Manual,
                    onClick = { onStrategyChange(MergeStrategy.Manual) },
                )
            }

            // 5) 操作：全部按推荐（次按钮）+ 提交合并（主按钮）
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This button only calls onUseRecommended. The chips change only when the caller
                // applies the recommendations and passes back a new state.
                SyncSecondaryButton(
                    text = "全部按推荐",
                    onClick = onUseRecommended,
                    modifier = Modifier.weight(1f),
                )
                // While state.resolving is true, the submit button is disabled and relabelled,
                // which blocks repeated submits. The secondary button stays enabled during that
                // time.
                SyncPrimaryButton(
                    text = if (state.resolving) "提交中…" else "提交合并",
                    enabled = !state.resolving,
                    onClick = onResolve,
                    modifier = Modifier.weight(1f),
                )
            }

            // 6) 字段级冲突（按一条冲突一组）
            DsSectionHeader(title = "冲突明细", action = "${state.conflicts.size} 条")
            // Each card's callback captures ui.recordId, so the field rows only need to report the
            // field name and the choice.
            state.conflicts.forEach { ui ->
                SyncConflictCard(
                    ui = ui,
                    onFieldChoice = { field, choice ->
                        onFieldChoice(ui.recordId, field, choice)
                    },
                )
            }
        }
    }
}

/**
 * One radio-style row. The whole row is clickable, not just the dot, and the parent decides what
 * selected means.
 */
@Composable
private fun MergeStrategyOption(
    title: String,
    desc: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 单选圆点
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(50))
                .background(if (selected) DsColor.primary else DsColor.surface95)
                .border(1.dp, if (selected) DsColor.primary else DsColor.border, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            // The selected state is drawn as an 8dp onPrimary dot inside the 20dp primary-filled
            // circle. The unselected state is just the surface fill with a border.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(DsColor.onPrimary),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the width left after the dot. Long titles are cut to one
        // line and descriptions to two.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            DsText(title, DsType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            DsText(desc, DsType.rowDesc, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A card for one conflicting record: a header with the record title, kind and conflict count, then
 * one row per conflicting field.
 */
@Composable
private fun SyncConflictCard(
    ui: SyncConflictCardUi,
    onFieldChoice: (field: String, choice: FieldChoice) -> Unit,
) {
    val cardShape = dsContinuousShape(DsRadius.card)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(DsColor.glass)
            .border(DsElevation.hairline, DsColor.glassBorder, cardShape),
    ) {
        // 卡头：图标、标题、类型与冲突处数
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(DsColor.warningSoft),
                contentAlignment = Alignment.Center,
            ) {
                SyncGlyph(
                    kind = SyncGlyphKind.Conflict,
                    tint = DsColor.warningText,
                    size = 18.dp,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A blank or whitespace-only title falls back to the record id, so the header is
                // never empty.
                DsText(text = ui.title.ifBlank { ui.recordId }, type = DsType.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                DsText(text = ui.kind.label, type = DsType.rowDesc, maxLines = 1)
            }
            // The count badge is the number of field entries. For example, 2 fields give "2 处".
            DsBadge(text = "${ui.fields.size} 处", kind = DsBadgeKind.Warning)
        }

        // This divider separates the header from the first field row, which is why the loop below
        // skips a divider at index 0.
        DsDivider(indent = 14.dp)

        // Dividers go before every row except the first, so there are none after the last field.
        ui.fields.forEachIndexed { idx, field ->
            if (idx > 0) DsDivider(indent = 14.dp)
            SyncConflictFieldRow(
                ui = field,
                onChoice = { choice -> onFieldChoice(field.field, choice) },
            )
        }
    }
}

/**
 * One conflicting field: the local and remote values side by side, an optional reason, and one
 * chip per FieldChoice.
 */
@Composable
private fun SyncConflictFieldRow(
    ui: SyncConflictFieldUi,
    onChoice: (FieldChoice) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DsText(ui.label, DsType.rowTitle, Modifier.weight(1f), maxLines = 1)
            // The badge text always names the recommended choice, but its colour comes from the
            // current choice. After the user picks something else, the badge keeps the
            // recommendation's label.
            DsBadge(
                text = ui.recommended.label,
                kind = syncChoiceBadgeKind(ui.choice),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A blank value is shown as a placeholder so the box is never empty. KeepBoth
            // highlights both boxes, and any choice other than the three checked here highlights
            // neither.
            SyncValueBox(
                label = "本机",
                value = ui.localValue.ifBlank { "（空）" },
                highlighted = ui.choice == FieldChoice.KeepLocal || ui.choice == FieldChoice.KeepBoth,
                modifier = Modifier.weight(1f),
            )
            SyncValueBox(
                label = "对方",
                value = ui.remoteValue.ifBlank { "（空）" },
                highlighted = ui.choice == FieldChoice.KeepRemote || ui.choice == FieldChoice.KeepBoth,
                modifier = Modifier.weight(1f),
            )
        }
        // The reason and its spacer are added together, so a blank reason leaves no gap.
        if (ui.reason.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            DsText(ui.reason, DsType.rowDesc, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width chip per FieldChoice entry, in declaration order, so adding an entry
            // adds a chip. The selected and recommended flags are computed separately and can both
            // be true for the same chip.
            FieldChoice.entries.forEach { c ->
                SyncChoiceChip(
                    label = c.label,
                    selected = ui.choice == c,
                    recommended = ui.recommended == c,
                    onClick = { onChoice(c) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * The caller's modifier, usually a weight, is applied before the clip and background, so the
 * highlight fills the full share of the width.
 */
@Composable
private fun SyncValueBox(
    label: String,
    value: String,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (highlighted) DsColor.primarySoft else DsColor.bgPress)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        // The label and value use badge and helper styles recoloured through copy, which keeps
        // their sizes but overrides only the colour.
        DsText(text = label, type = DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
        Spacer(Modifier.height(3.dp))
        DsText(text = value, type = DsType.helper.copy(color = DsColor.textTitle), maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SyncChoiceChip(
    label: String,
    selected: Boolean,
    recommended: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // The background depends only on selection. Being recommended never changes the fill.
    val bg = when {
        selected -> DsColor.primary
        else -> DsColor.bgPress
    }
    // Selected takes precedence over recommended for the border, so a chip that is both shows no
    // recommendation outline. Only unselected recommended chips get the primarySoft border.
    val border = when {
        selected -> DsColor.primary
        recommended -> DsColor.primarySoft
        else -> DsColor.borderLight
    }
    // The text colour follows selection so it stays readable on the primary fill.
    val fg = if (selected) DsColor.onPrimary else DsColor.textBody
    Box(
        modifier = modifier
            .height(34.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        DsText(text = label, type = DsType.badge.copy(color = fg), maxLines = 1)
    }
}
