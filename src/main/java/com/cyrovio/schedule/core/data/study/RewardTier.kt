package com.cyrovio.schedule.core.data.study

/** 奖励档位，[threshold] 为该档的门槛值。 */
data class RewardTier(val name: String, val threshold: Int)
