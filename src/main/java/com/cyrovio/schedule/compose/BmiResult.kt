package com.cyrovio.schedule.compose

// ---------------------------- BMI ----------------------------

internal data class BmiResult(val bmi: Double, val level: String, val score: Int)
