/*
 * Renders the campus parcel screen: a summary header, chip filters for parcel state and courier
 * company, the filtered parcel cards, then optional pickup-station and company-distribution
 * sections. The two filter indexes are local remembered state; the chips write to them, and the
 * filtered list is recomputed from them. All data comes from parameters. User actions such as
 * refresh, retry, marking a parcel picked up and opening a station are passed back through
 * callbacks. ParcelCard draws one parcel and shows the pickup button only while the parcel awaits
 * pickup.
 */
package com.cyrovio.schedule.compose.life2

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.core.data.campus.ExpressCompany
import com.cyrovio.schedule.core.data.campus.Parcel
import com.cyrovio.schedule.core.data.campus.minuteText
import com.cyrovio.schedule.core.data.campus.ParcelState
import com.cyrovio.schedule.core.data.campus.PickupStation

/**
 * overdueCount and companyCounts come from the caller and are not derived from parcels, so they
 * can disagree with the list shown.
 */
@Composable
fun CampusLogisticsScreen(
    parcels: List<Parcel>, modifier: Modifier = Modifier, onBack: () -> Unit,
    stations: List<PickupStation> = emptyList(),
    companyCounts: List<Pair<ExpressCompany, Int>> = emptyList(),
    overdueCount: Int = 0,
    onMarkPickedUp: (String) -> Unit = {},
    onOpenStation: (PickupStation) -> Unit = {},
    onRefresh: () -> Unit = {},
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: (() -> Unit)? = null
) {
    // -1 means "全部"; the chip rows put "全部" at index 0, so filters hold chip index - 1
    var stateFilter by remember { mutableIntStateOf(-1) }
    var companyFilter by remember { mutableIntStateOf(-1) }
    // Index 0 is "全部", and index i + 1 is the label of ParcelState.entries[i]. The filter lambda
    // relies on this alignment.
    val stateLabels = listOf("全部") + ParcelState.entries.map { it.label }
    val companyLabels = listOf("全部") + ExpressCompany.entries.map { it.label }
    val awaitingCount = parcels.count { it.awaitingPickup }
    // Matching compares labels rather than enum values. For example, stateFilter = 0 selects
    // stateLabels[1], which is the first entry's label, so any parcel whose state has that label
    // passes. The list is rebuilt only when parcels or either filter changes.
    val filteredParcels = remember(parcels, stateFilter, companyFilter) {
        parcels.filter { parcel ->
            (stateFilter < 0 || parcel.state.label == stateLabels[stateFilter + 1]) &&
            (companyFilter < 0 || parcel.company.label == companyLabels[companyFilter + 1])
        }
    }
    // For example, 3 awaiting and 2 overdue gives "3 个待取 · 2 个超期"; when overdueCount is 0 the
    // suffix is dropped, giving "3 个待取".
    CampusScaffold(
        "快递", onBack, modifier,
        subtitle = "${awaitingCount} 个待取${if (overdueCount > 0) " · ${overdueCount} 个超期" else ""}",
        actions = {
            CampusActionButton("刷新", onRefresh, tone = CampusButtonTone.Neutral)
        }
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item { Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Only the header and filter chips sit inside this host. The parcel, station and
                // company items below are separate LazyColumn items, so they are emitted whatever
                // isLoading or errorMessage say.
                CampusStateHost(
                    isLoading = isLoading, errorMessage = errorMessage,
                    isUnavailable = parcels.isEmpty(),
                    onRetry = onRetry,
                    loadingTitle = "正在加载包裹…",
                    errorTitle = "快递数据加载失败",
                    emptyTitle = "还没有包裹",
                    emptyBody = "接入物流数据源后，这里会列出你的包裹、取件码与驿站。"
                ) {
                    Column {
                        // Only parcels still awaiting pickup count toward the pending fee, while
                        // "全部运费" sums every parcel. For example, a 500-cent awaiting parcel plus a
                        // 300-cent picked-up one gives 500 pending and 800 in total.
                        val pendingFees = parcels.filter { it.awaitingPickup }.sumOf { it.feeCents }
                        CampusStatHead(
                            "待取包裹",
                            "$awaitingCount",
                            unit = "个",
                            note = if (overdueCount > 0) "有 $overdueCount 个即将被退回，请尽快取走"
                                   else "取件码已就绪",
                            metrics = listOf(
                                CampusMetric("待付运费", yuanLabel(pendingFees)),
                                CampusMetric("全部运费", yuanLabel(parcels.sumOf { it.feeCents })),
                                CampusMetric("驿站", "${stations.size}"),
                                CampusMetric("超期", "$overdueCount")
                            )
                        )
                        Spacer(Modifier.height(10.dp))
                        DsText("状态", DsType.sectionHeader, maxLines = 1)
                        Spacer(Modifier.height(6.dp))
                        // The chip row is given filter + 1 as the selected index and writes back
                        // the tapped index minus one. Tapping chip 0 therefore restores -1, which
                        // means no filter.
                        CampusFilterChips(stateLabels, stateFilter + 1, { stateFilter = it - 1 })
                        Spacer(Modifier.height(8.dp))
                        DsText("快递公司", DsType.sectionHeader, maxLines = 1)
                        Spacer(Modifier.height(6.dp))
                        CampusFilterChips(companyLabels, companyFilter + 1, { companyFilter = it - 1 })
                    }
                }
            } }
            // LazyColumn keys must be unique, so duplicate parcel ids would fail here. A stationId
            // with no matching station yields an empty name, which ParcelCard then hides.
            items(filteredParcels, key = { it.id }) { parcel ->
                val station = stations.find { it.id == parcel.stationId }
                ParcelCard(parcel, station?.name ?: "", onPickedUp = { onMarkPickedUp(parcel.id) })
            }
            // This shows a no-match state only when parcels exist but the filters exclude them
            // all. An empty parcels list is instead handled by the host in the header.
            if (filteredParcels.isEmpty() && parcels.isNotEmpty()) {
                item { CampusStateHost(false, null, isUnavailable = true, emptyTitle = "没有符合条件的包裹", emptyBody = "试试调整状态或快递公司筛选。") {} }
            }
            if (stations.isNotEmpty()) {
                item { CampusSectionHeader("取件驿站", trailing = "${stations.size} 个驿站") }
                // Each station's opening windows are joined with spaces, and each window is
                // rendered as start-end through minuteText.
                items(stations, key = { it.id }) { station ->
                    StationRow(station.name, station.address, station.hours.windows.joinToString(" ") { "${minuteText(it.startMinute)}-${minuteText(it.endMinute)}" },
                        station.phone, onClick = { onOpenStation(station) })
                }
            }
            if (companyCounts.isNotEmpty()) {
                item { CampusSectionHeader("快递公司分布") }
                item { Column(Modifier.padding(horizontal = 16.dp)) {
                    CampusCard {
                        // Clamping to at least 1 avoids dividing by zero when every count is 0.
                        // Counts 4 and 2 give max 4, so the bars are 1.0 and 0.5.
                        val maxCount = companyCounts.maxOf { it.second }.coerceAtLeast(1)
                        companyCounts.forEach { (company, count) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 64 dp label width keeps the bars in every row starting
                                // at the same x position.
                                DsText(company.label, DsType.helper, modifier = Modifier.width(64.dp), maxLines = 1)
                                Spacer(Modifier.width(8.dp))
                                CampusProgressBar(
                                    progress = count / maxCount.toFloat(),
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(Modifier.width(8.dp))
                                DsText(count.toString(), DsType.badge.copy(color = DsColor.textBody), maxLines = 1)
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                } }
            }
            // Trailing space after the last section.
            item { Spacer(Modifier.height(32.dp)) }
        }
    }
}

@Composable
private fun ParcelCard(parcel: Parcel, stationName: String, onPickedUp: () -> Unit) {
    CampusCard {
        // Any state missing from this map falls back to the Neutral badge.
        val stateColors = mapOf(
            ParcelState.ARRIVED to DsBadgeKind.Success,
            ParcelState.IN_TRANSIT to DsBadgeKind.Info,
            ParcelState.PICKED_UP to DsBadgeKind.Neutral,
            ParcelState.EXCEPTION to DsBadgeKind.Error,
            ParcelState.RETURNED to DsBadgeKind.Warning,
            ParcelState.LOST to DsBadgeKind.Error
        )
        val kind = stateColors[parcel.state] ?: DsBadgeKind.Neutral
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long name shrink and truncate so the badge
                    // stays visible, without stretching a short name across the row.
                    DsText(parcel.packageName, DsType.body.copy(color = DsColor.textTitle, fontWeight = FontWeight.W700), modifier = Modifier.weight(1f, fill = false), maxLines = 1)
                    Spacer(Modifier.width(6.dp))
                    DsBadge(parcel.state.label, kind)
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DsText(parcel.company.label, DsType.badge.copy(color = DsColor.textHelper), maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    DsText(parcel.trackingNo, DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                }
                if (stationName.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    DsText(stationName, DsType.helper, maxLines = 1)
                }
                if (parcel.note.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    DsText(parcel.note, DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 2)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // A pickup code takes priority over the fee. A parcel with no code and no positive
                // fee leaves this column empty.
                if (parcel.hasPickupCode) {
                    DsText(parcel.pickupCode, DsType.rowTitle.copy(color = DsColor.primary, fontSize = 20.sp), maxLines = 1)
                    DsText("取件码", DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                } else if (parcel.feeCents > 0) {
                    DsText(yuanLabel(parcel.feeCents), DsType.rowTitle.copy(color = DsColor.textTitle, fontSize = 16.sp), maxLines = 1)
                    DsText("运费", DsType.badge.copy(color = DsColor.textPlaceholder), maxLines = 1)
                }
            }
        }
        // The button appears only while the parcel awaits pickup. Its callback is bound by the
        // screen to onMarkPickedUp with this parcel's id.
        if (parcel.awaitingPickup) {
            Spacer(Modifier.height(8.dp))
            CampusActionButton("标记已取件", onPickedUp, tone = CampusButtonTone.Success)
        }
    }
}
