/*
 * Keeps an in-memory record of a dormitory's buildings, rooms, repair tickets, utility bills and
 * gate access records, all read and updated through mutable lists filled from the constructor
 * arguments. Repair tickets start as SUBMITTED and can be advanced or cancelled only while open.
 * Bills are created by readMeter, which chains each new reading onto the latest earlier month, and
 * are closed by payBill. Query methods return newly sorted or filtered lists, and snapshot gathers
 * them together with the current room id.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth

class DormService(
    buildings: List<DormBuilding> = emptyList(),
    rooms: List<DormRoom> = emptyList(),
    tickets: List<RepairTicket> = emptyList(),
    bills: List<UtilityBill> = emptyList(),
    accessRecords: List<AccessRecord> = emptyList(),
) {
    /**
     * The constructor lists are copied here, so later appends and replacements change only this
     * service's lists.
     */
    private val buildingList = buildings.toMutableList()
    private val roomList = rooms.toMutableList()
    private val ticketList = tickets.toMutableList()
    private val billList = bills.toMutableList()
    private val accessList = accessRecords.toMutableList()

    // ---- space ----
    fun buildings(): List<DormBuilding> = buildingList
    fun roomsOf(buildingId: String): List<DormRoom> = roomList.filter { it.buildingId == buildingId }.sortedWith(compareBy({ it.floor }, { it.roomNumber }))
    /**
     * If several rooms are flagged current, the first in list order wins; if none is flagged, the
     * result is null.
     */
    fun currentRoom(): DormRoom? = roomList.firstOrNull { it.isCurrent }
    fun currentBuilding(): DormBuilding? = currentRoom()?.let { room -> buildingList.firstOrNull { it.id == room.buildingId } }

    // ---- repair ----
    fun submitRepair(
        category: RepairCategory,
        title: String,
        description: String,
        now: LocalDateTime = LocalDateTime.now(),
        buildingId: String = "",
        roomNumber: String = "",
        estimatedCostCents: Long = 0,
    ): RepairTicket {
        val room = currentRoom()
        // The id comes from the ticket count, so with three tickets stored the new one becomes
        // repair-4. A blank building or room falls back to the current room's values, or to empty
        // when there is no current room.
        val ticket = RepairTicket(
            id = "repair-${ticketList.size + 1}",
            category = category,
            title = title.ifBlank { category.label },
            description = description,
            state = RepairState.SUBMITTED,
            submittedAt = now,
            buildingId = buildingId.ifBlank { room?.buildingId.orEmpty() },
            roomNumber = roomNumber.ifBlank { room?.roomNumber.orEmpty() },
            estimatedCostCents = estimatedCostCents,
        )
        ticketList += ticket
        return ticket
    }

    /**
     * Returns false for an unknown id or a ticket that is no longer open; otherwise the ticket is
     * replaced at the same index.
     */
    fun cancelRepair(ticketId: String): Boolean {
        val index = ticketList.indexOfFirst { it.id == ticketId }
        if (index < 0) return false
        val ticket = ticketList[index]
        if (!ticket.open) return false
        ticketList[index] = ticket.copy(state = RepairState.CANCELLED)
        return true
    }

    fun advanceRepair(
        ticketId: String,
        next: RepairState,
        handler: String = "",
        note: String = "",
        now: LocalDateTime = LocalDateTime.now(),
    ): Boolean {
        val index = ticketList.indexOfFirst { it.id == ticketId }
        if (index < 0) return false
        val ticket = ticketList[index]
        if (!ticket.open) return false
        // respondedAt is set only on the first advance and kept afterwards, so the average
        // response time measures the first handling. A blank handler or note keeps the earlier
        // value.
        ticketList[index] = ticket.copy(
            state = next,
            handler = handler.ifBlank { ticket.handler },
            feedback = note.ifBlank { ticket.feedback },
            respondedAt = ticket.respondedAt ?: now,
        )
        return true
    }

    fun tickets(): List<RepairTicket> = ticketList.sortedByDescending { it.submittedAt }
    fun openTickets(): List<RepairTicket> = tickets().filter { it.open }
    fun ticketsByState(state: RepairState): List<RepairTicket> = tickets().filter { it.state == state }

    /** 平均响应时长（小时），口径：对 respondedAt 非空的工单。 */
    fun averageResponseHours(): Double {
        val responded = ticketList.filter { it.respondedAt != null }
        if (responded.isEmpty()) return 0.0
        // toMinutes truncates each span. For example, tickets answered after 30 and 90 minutes
        // give 120 / 2 / 60 = 1.0 hour.
        val totalMinutes = responded.sumOf { Duration.between(it.submittedAt, it.respondedAt).toMinutes() }
        return totalMinutes.toDouble() / responded.size / 60.0
    }

    // ---- utility bills ----
    fun bills(): List<UtilityBill> = billList.sortedByDescending { it.month }
    fun unpaidBills(): List<UtilityBill> = bills().filter { !it.paid }
    fun unpaidTotalCents(): Long = unpaidBills().sumOf { it.totalCents }

    /**
     * A bill can be paid only once; a second call, or a call with an unknown id, returns false and
     * leaves paidAt unchanged.
     */
    fun payBill(billId: String, now: LocalDateTime = LocalDateTime.now()): Boolean {
        val index = billList.indexOfFirst { it.id == billId }
        if (index < 0) return false
        if (billList[index].paid) return false
        billList[index] = billList[index].copy(paid = true, paidAt = now)
        return true
    }

    /**
     * 抄表录入：上期读数取早于该月的最近一期账单的本期止数，无则为 0。
     */
    fun readMeter(
        month: YearMonth,
        electricEnd: Double,
        waterEnd: Double,
        electricRateCentsPerKwh: Double = 55.0,
        waterRateCentsPerTon: Double = 320.0,
    ): UtilityBill {
        // Only strictly earlier months count. With March and May on file, an April reading starts
        // from March's end readings. An existing bill for the same month is neither used nor
        // replaced, and a new bill is appended.
        val previous = billList.filter { it.month < month }.maxByOrNull { it.month }
        val bill = UtilityBill(
            id = "bill-${billList.size + 1}",
            month = month,
            electricStartKwh = previous?.electricEndKwh ?: 0.0,
            electricEndKwh = electricEnd,
            waterStartTons = previous?.waterEndTons ?: 0.0,
            waterEndTons = waterEnd,
            electricRateCentsPerKwh = electricRateCentsPerKwh,
            waterRateCentsPerTon = waterRateCentsPerTon,
        )
        billList += bill
        return bill
    }

    /** 近 N 期电量趋势（旧→新）。 */
    fun electricTrend(months: Int = 6): List<Pair<YearMonth, Double>> =
        billList.sortedBy { it.month }.takeLast(months).map { it.month to it.electricUsageKwh }

    // ---- access ----
    fun accessRecords(): List<AccessRecord> = accessList.sortedByDescending { it.occurredAt }

    /**
     * from is inclusive by calendar date. onlyAbnormal keeps every result other than GRANTED.
     */
    fun accessRecords(from: LocalDate? = null, onlyAbnormal: Boolean = false): List<AccessRecord> = accessRecords()
        .filter { record ->
            (from == null || !record.occurredAt.toLocalDate().isBefore(from)) &&
                (!onlyAbnormal || record.result != AccessResult.GRANTED)
        }

    /**
     * 按日期分组：当天有入校（IN）记录且 deadline 及之后无出校（OUT）记录时，返回当天的全部记录。
     */
    fun unreturnedRecords(deadline: LocalTime): List<AccessRecord> =
        accessList.groupBy { it.occurredAt.toLocalDate() }
            .filterValues { records ->
                val hasIn = records.any { it.direction == AccessDirection.IN }
                // With a 22:00 deadline, a day with IN at 21:30 and OUT at 22:15 is dropped. A day
                // whose only OUT is at 21:00 is kept, as is a day with no OUT at all.
                val outAfter = records.any { it.direction == AccessDirection.OUT && it.occurredAt.toLocalTime() >= deadline }
                hasIn && !outAfter
            }
            .values.flatten()
            .sortedByDescending { it.occurredAt }

    /** 楼宇最近一次门禁简化为：该宿舍楼名相关的最近一条记录。 */
    fun lastAccessTime(buildingId: String): LocalDateTime? {
        val building = buildingList.firstOrNull { it.id == buildingId } ?: return null
        // A record matches when its gate text contains the building name. The result is null when
        // the building id is unknown or no record matches.
        return accessList.filter { it.gate.contains(building.name) }.maxOfOrNull { it.occurredAt }
    }

    /**
     * Buildings and rooms pass the internal lists themselves, while tickets, bills and access
     * records are newly sorted lists, newest first.
     */
    fun snapshot(): DormSnapshot = DormSnapshot(
        buildings = buildingList,
        rooms = roomList,
        tickets = tickets(),
        bills = bills(),
        accessRecords = accessRecords(),
        currentRoomId = currentRoom()?.id,
    )
}
