package com.cyrovio.schedule.core.data.campus

/** 卡务聚合快照。 */
data class CardSnapshot(
    val account: CampusCardAccount?,
    val transactions: List<CardTransaction>,
    val orders: List<RechargeOrder>,
    val lowBalanceThresholdCents: Long,
)
