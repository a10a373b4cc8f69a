/*
 * Renders a stateless device-to-device transfer screen from one TransferUiState snapshot and hands
 * user actions back through callbacks instead of changing state itself. Below a fixed top bar, a
 * scrolling column shows error and notice banners, then either a loading block or two sections.
 * The first section picks a TransferScope and generates a package, and adds copy and share
 * controls once a package exists. The second takes a pasted code and imports it. SyncScopeOption
 * draws one radio-style row per scope, and the screen changes only when the caller passes in a new
 * state after a callback.
 */
package com.cyrovio.schedule.compose.sync

import androidx.compose.foundation.background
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
import com.cyrovio.schedule.compose.uikit.DsInputCapsule
import com.cyrovio.schedule.compose.uikit.DsInset
import com.cyrovio.schedule.compose.uikit.DsSectionHeader
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.core.data.sync.TransferScope

/**
 * 设备间传输界面：
 * - 生成传输包（可选范围）、复制/分享传输码;
 * - 粘贴传输码导入。
 */
@Composable
fun TransferScreen(
    state: TransferUiState,
    onScopeChange: (TransferScope) -> Unit,
    onTargetChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onCopyCode: () -> Unit,
    onShareCode: () -> Unit,
    onImportTextChange: (String) -> Unit,
    onImport: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
) {
    // The outer column fills the page and applies the horizontal safe-area modifier. Only the
    // inner column scrolls, so the top bar stays in place.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DsColor.bgPage)
            .dsSafeHorizontal(),
    ) {
        // The trailing text appears only when hasPackage is true; for example, rowCount 42 gives
        // "42 条". Otherwise null is passed.
        SyncTopBar(
            title = "设备间传输",
            onClose = onBack,
            trailing = if (state.hasPackage) "${state.rowCount} 条" else null,
        )
        // weight(1f) gives the scrolling column the height left under the top bar. The padding
        // modifiers come after verticalScroll, so the side and bottom insets sit inside the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = DsInset.bottomFloatingPadding(20.dp)),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this general error banner gets onRetry; the import error banner below has no
            // action. Both banners still show while loading.
            if (state.error != null) {
                SyncErrorBanner(state.error, onRetry = onRetry)
            }
            if (state.importError != null) {
                SyncErrorBanner(state.importError)
            }
            // A message made only of whitespace counts as blank, so no notice appears for it.
            if (state.importMessage.isNotBlank()) {
                SyncNoticeBanner(state.importMessage)
            }

            // While loading, both sections are replaced by a single loading block, and no generate
            // or import control can be tapped.
            if (state.loading) {
                SyncStateBlock(
                    kind = SyncStateKind.Loading,
                    title = "正在读取本机数据",
                    actionLabel = "马上就好",
                )
            } else {
                // 生成传输包.
                DsSectionHeader(title = "生成传输包")
                SyncCard {
                    // A divider goes before every option except index 0, so three scopes give two
                    // dividers. An option is marked selected when it equals state.scope by ==.
                    state.scopeOptions.forEachIndexed { index, scope ->
                        if (index > 0) DsDivider(inset = 14.dp)
                        SyncScopeOption(
                            title = scope.label,
                            selected = state.scope == scope,
                            onClick = { onScopeChange(scope) },
                        )
                    }
                    DsDivider(inset = 14.dp)
                    // A blank targetDeviceName shows the "any device" wording instead of an empty
                    // value.
                    SyncMetaRow(
                        label = "目标设备",
                        value = if (state.targetDeviceName.isBlank()) {
                            "任意设备（谁导入都行）"
                        } else {
                            state.targetDeviceName
                        },
                    )
                }
                // While generating is true, the button is disabled and relabelled, so taps do not
                // reach onGenerate.
                SyncPrimaryButton(
                    label = if (state.generating) "正在生成…" else "生成传输包",
                    onClick = onGenerate,
                    enabled = !state.generating,
                    modifier = Modifier.fillMaxWidth(),
                )

                // The result card is built only when hasPackage is true. rowCount and
                // remainingLabel are shown as given, with no formatting here.
                if (state.hasPackage) {
                    SyncCard {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A 40dp rounded tile on the success-soft background holds a 20dp
                            // check glyph.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(DsColor.successSoft),
                                contentAlignment = Alignment.Center,
                            ) {
                                SyncGlyph(
                                    kind = SyncGlyphKind.Check,
                                    color = DsColor.successText,
                                    size = 20.dp,
                                )
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                DsText(
                                    text = "传输包已生成",
                                    style = DsType.rowTitle,
                                    lines = 1,
                                )
                                DsText(
                                    text = "${state.rowCount} 条记录 · ${state.remainingLabel}后过期",
                                    style = DsType.rowDesc,
                                    lines = 1,
                                )
                            }
                            DsBadge(
                                text = "有效",
                                kind = DsBadgeKind.Success,
                            )
                        }
                        DsDivider(inset = 14.dp)
                        // Only the first 16 characters of the checksum are shown; a 64-character
                        // hex value displays just its first 16. If the cut text is empty or
                        // whitespace, a dash is shown instead.
                        SyncMetaRow(
                            label = "校验和",
                            value = state.checksum.take(16).ifBlank { "—" },
                        )
                        DsDivider(inset = 14.dp)
                        // The package id is shown in full and falls back to a dash when blank.
                        SyncMetaRow(
                            label = "包标识",
                            value = state.packageId.ifBlank { "—" },
                        )
                        DsDivider(inset = 14.dp)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Copy and share each take weight(1f), so they split the row equally.
                            // Their actions go straight to the caller's callbacks.
                            SyncSecondaryButton(
                                label = "复制",
                                onClick = onCopyCode,
                                modifier = Modifier.weight(1f),
                            )
                            SyncSecondaryButton(
                                label = "分享",
                                onClick = onShareCode,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }

                // 导入传输包.
                DsSectionHeader(title = "导入传输包")
                SyncCard {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        DsText(
                            text = "粘贴对方发来的传输码",
                            style = DsType.rowDesc,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The field is controlled: it shows state.importText, and every edit goes
                        // through onImportTextChange. Typed text stays on screen only if the
                        // caller writes it back into state.
                        DsInputCapsule(
                            value = state.importText,
                            onValueChange = onImportTextChange,
                            placeholder = "TXP1:…",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    DsDivider(inset = 14.dp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Clearing reuses onImportTextChange with an empty string rather than a
                        // separate callback, so it follows the same state path as typing.
                        SyncSecondaryButton(
                            label = "清空",
                            onClick = { onImportTextChange("") },
                            modifier = Modifier.weight(1f),
                        )
                        // Import is enabled only when no import is running and the text is not
                        // blank. A field holding only spaces leaves the button disabled.
                        SyncPrimaryButton(
                            label = if (state.importing) "导入中…" else "导入",
                            onClick = onImport,
                            enabled = !state.importing && state.importText.isNotBlank(),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // The completion block shows only for a positive importedCount; a value of zero
                // hides it.
                if (state.importedCount > 0) {
                    SyncStateBlock(
                        kind = SyncStateKind.Info,
                        title = "导入完成",
                        actionLabel = "共导入 ${state.importedCount} 条记录",
                    )
                }
            }
        }
    }
}

/** 范围单选项。 */
@Composable
private fun SyncScopeOption(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so taps on the padded area around the circle and title also
    // select the scope.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) means 50 percent corners, which turns the 20dp square into a
        // circle. A selected option fills it with the primary color and an 8dp onPrimary dot; an
        // unselected one shows a plain surface95 circle.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(RoundedCornerShape(50))
                .background(if (selected) DsColor.primary else DsColor.surface95),
            contentAlignment = Alignment.Center,
        ) {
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
        // The title is limited to one line and ends in an ellipsis, so a long scope label keeps
        // every row the same height.
        DsText(
            text = title,
            style = DsType.rowTitle,
            lines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
