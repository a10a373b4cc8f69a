/*
 * Stores one month's meter readings and unit prices; usage and costs are recomputed on each
 * property access.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDateTime
import java.time.YearMonth

/** 水电月记录。 */
data class UtilityBill(
    val id: String,
    val month: YearMonth,
    val electricStartKwh: Double,        // 本月初读数
    val electricEndKwh: Double,
    val waterStartTons: Double,
    val waterEndTons: Double,
    val electricRateCentsPerKwh: Double, // 单价 分/度
    val waterRateCentsPerTon: Double,
    val paid: Boolean = false,
    val paidAt: LocalDateTime? = null
) {
    /**
     * Clamped at zero, so an end reading below the start yields no usage rather than a negative
     * charge.
     */
    val electricUsageKwh get() = (electricEndKwh - electricStartKwh).coerceAtLeast(0.0)
    val waterUsageTons get() = (waterEndTons - waterStartTons).coerceAtLeast(0.0)
    /**
     * toLong truncates toward zero: 3.3 kWh at 56.8 cents per kWh is 187.44, stored as 187.
     */
    val electricCostCents: Long
        get() = (electricUsageKwh * electricRateCentsPerKwh).toLong()
    val waterCostCents: Long
        get() = (waterUsageTons * waterRateCentsPerTon).toLong()
    val totalCents: Long get() = electricCostCents + waterCostCents
}
