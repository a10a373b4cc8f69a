/*
 * Keeps its own mutable copies of the parcels and stations passed in, and computes every view from
 * them on each call, so nothing is cached. Queries go through parcels(), which lists parcels
 * awaiting pickup first and, within each group, newer arrivals before older. Only markPickedUp and
 * arrive change state. Each does so by swapping a parcel for an edited copy at the same index, so
 * later queries see the change.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 校园物流（取件码电子化）服务：纯计算层。
 *
 * 依赖注入：包裹与驿站由外部传入。[stationOf] 给出某包裹所在的驿站，
 * [nearestStation] 按位置选出就近驿站。
 */
class LogisticsService(
    parcels: List<Parcel> = emptyList(),
    stations: List<PickupStation> = emptyList()
) {
    /**
     * toMutableList makes a new list, so edits made here never reach the caller's list, and later
     * changes to the caller's list never reach this service.
     */
    private val parcelList = parcels.toMutableList()
    private val stationList = stations.toMutableList()

    /** 全部包裹（未自取优先、同优先级按到件时间新→旧）。 */
    fun parcels(): List<Parcel> =
        parcelList.sortedWith(
            compareByDescending<Parcel> { it.awaitingPickup }
                .thenByDescending { it.arrivedAt }
        )

    /** 按状态筛选。 */
    fun parcelsByState(state: ParcelState): List<Parcel> =
        parcels().filter { it.state == state }

    /** 按快递公司筛选。 */
    fun parcelsByCompany(company: ExpressCompany): List<Parcel> =
        parcels().filter { it.company == company }

    /** 待自取包裹。 */
    fun pendingParcels(): List<Parcel> =
        parcels().filter { it.awaitingPickup }

    /**
     * Counting goes through pendingParcels, so each call sorts the whole list first.
     */
    fun pendingCount(): Int = pendingParcels().size

    /** 全部驿站。 */
    fun stations(): List<PickupStation> = stationList

    fun station(stationId: String): PickupStation? =
        stationList.firstOrNull { it.id == stationId }

    /**
     * 某包裹对应的取件驿站。
     * 包裹不存在、无驿站或驿站不在列表 → null。
     */
    fun stationOf(parcelId: String): PickupStation? {
        // A missing parcel and a parcel without a station id both give null, the same result as an
        // unknown station id.
        val p = parcelList.find { it.id == parcelId } ?: return null
        val sid = p.stationId ?: return null
        return station(sid)
    }

    /**
     * 滞留（逾期）包裹：待自取且到件天数 ≥ 驿站滞留天数。
     * 找不到驿站时按 7 天兜底；无到件时间的包裹不计入。
     */
    fun overdueParcels(now: LocalDateTime = LocalDateTime.now()): List<Parcel> =
        pendingParcels().filter { p ->
            val arrived = p.arrivedAt ?: return@filter false
            // If no station matches the parcel's station id, the retention period falls back to 7
            // days.
            val retention = station(p.stationId ?: "")?.retentionDays ?: 7
            // DAYS.between counts whole days, so a parcel that arrived at 10:00 reaches 7 only at
            // 10:00 seven days later, not at 09:00 that day.
            ChronoUnit.DAYS.between(arrived, now) >= retention
        }

    fun overdueCount(now: LocalDateTime = LocalDateTime.now()): Int =
        overdueParcels(now).size

    /** 某包裹的取件码；无码 → null。 */
    fun pickupCodeOf(parcelId: String): String? =
        parcelList.find { it.id == parcelId }?.takeIf { it.hasPickupCode }?.pickupCode

    /** 标记某包裹已自取；成功后取件码清除。包裹不存在或非待自取 → false。 */
    fun markPickedUp(parcelId: String): Boolean {
        val i = parcelList.indexOfFirst { it.id == parcelId }
        // Only a parcel that is awaiting pickup can be marked, so a second call for the same
        // parcel returns false.
        if (i < 0 || !parcelList[i].awaitingPickup) return false
        parcelList[i] = parcelList[i].copy(state = ParcelState.PICKED_UP, pickupCode = "")
        return true
    }

    /** 记录包裹到件：更新状态、驿站、到件时间与取件码。 */
    fun arrive(
        parcelId: String,
        stationId: String,
        pickupCode: String,
        arrivedAt: LocalDateTime = LocalDateTime.now()
    ): Boolean {
        val i = parcelList.indexOfFirst { it.id == parcelId }
        // Any known parcel is updated whatever its current state, and any earlier station, time
        // and code are overwritten.
        if (i < 0) return false
        parcelList[i] = parcelList[i].copy(
            state = ParcelState.ARRIVED,
            stationId = stationId,
            arrivedAt = arrivedAt,
            pickupCode = pickupCode
        )
        return true
    }

    /** 各快递公司包裹数（按数量降序，同数量按公司名称升序）。 */
    fun companyBreakdown(): List<Pair<ExpressCompany, Int>> =
        parcelList.groupBy { it.company }
            .mapValues { it.value.size }
            .toList()
            .sortedWith(compareByDescending<Pair<ExpressCompany, Int>> { it.second }.thenBy { it.first.label })

    /** 待自取包裹的运费总额（分）。 */
    fun pendingFeeCents(): Long = pendingParcels().sumOf { it.feeCents }

    /** 全部包裹的运费总额（分）。 */
    fun totalFeeCents(): Long = parcelList.sumOf { it.feeCents }

    /**
     * 按位置选最近驿站。
     * 仅考虑带坐标的驿站；全无坐标 → null。
     */
    fun nearestStation(origin: GeoPoint): PickupStation? =
        stationList.filter { it.location != null }
            .minByOrNull { GeoPoint.distanceBetween(it.location!!, origin) }

    /**
     * 各驿站待领量（按 stationId 聚合，无驿站归入 ""）。
     */
    fun stationLoad(): Map<String, Int> =
        parcelList.filter { it.awaitingPickup }
            .groupBy { it.stationId ?: "" }
            .mapValues { it.value.size }

    /**
     * 取件提醒文案：无待领、有待领无码、有待领且有码三种情况分别生成提示。
     */
    fun pickupReminder(): String {
        val pending = pendingParcels()
        if (pending.isEmpty()) return "暂无待取包裹"
        // pickupCodeOf searches the list again for each parcel and drops any parcel whose code
        // fails hasPickupCode, so there can be fewer codes than pending parcels.
        val codes = pending.mapNotNull { pickupCodeOf(it.id) }
        if (codes.isEmpty()) return "有 ${pending.size} 个包裹待取"
        // For example, two pending parcels with codes A1 and B2 give "有 2 个包裹待取，取件码 A1、B2".
        return "有 ${pending.size} 个包裹待取，取件码 ${codes.joinToString("、")}"
    }

    /**
     * 一站式快照：包裹+驿站+统计。
     */
    fun snapshot(now: LocalDateTime = LocalDateTime.now()): LogisticsSnapshot =
        LogisticsSnapshot(parcels(), stations(), pendingCount(), overdueCount(now))
}
