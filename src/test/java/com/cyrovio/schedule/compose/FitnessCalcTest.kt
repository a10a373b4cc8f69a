package com.cyrovio.schedule.compose

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The fitness-test calculator's scoring rules (pure Kotlin, no Android). */
class FitnessCalcTest {
    @Test
    fun twoSetsOfResults() {
        val a = calcFitness(FtInput(male = true, senior = false, heightCm = 175.0, weightKg = 65.0, vital = 4300.0, sprint = 7.0,
            reach = 17.7, jump = 240.0, strength = 12.0, run = parseRunSeconds("3'42")!!))
        assertEquals(listOf(100, 80, 85, 80, 76, 68, 80), a.details.map { it.second })
        assertEquals(82, a.standard); assertEquals(0, a.bonus); assertEquals("良好", a.level)

        val b = calcFitness(FtInput(male = false, senior = true, heightCm = 160.0, weightKg = 70.0, vital = 3450.0, sprint = 7.4,
            reach = 26.3, jump = 208.0, strength = 63.0, run = parseRunSeconds("3:00")!!))
        assertEquals(97, b.standard)
        assertEquals(6, b.bonus)          // sit-ups 6 over full marks: 3; 800 m 16 s under: 3
        assertEquals(103, b.total); assertEquals("优秀", b.level)
    }

    @Test
    fun bmiBandsDifferBySex() {
        assertEquals("低体重", calcBmi(male = true, heightCm = 180.0, weightKg = 57.0).level)   // 17.6
        assertEquals(BmiResult(17.6, "正常", 100), calcBmi(male = false, heightCm = 180.0, weightKg = 57.0))
        assertEquals(60, calcBmi(male = true, heightCm = 170.0, weightKg = 81.0).score)       // 28.0
    }

    @Test
    fun timedItemsScoreByTheNextSlowerBandAndZeroBeyondTheTable() {
        val base = FtInput(true, false, 175.0, 65.0, 2000.0, 9.4, -5.0, 100.0, 2.0, 420.0)
        val r = calcFitness(base)
        assertEquals(40, r.details[2].second)           // 9.4 s: between 9.3 (50) and 9.5 (40)
        assertEquals(listOf(0, 0, 0, 0), listOf(1, 3, 4, 5).map { r.details[it].second })
        assertEquals(0, r.details[6].second)            // 7'00 is slower than 6'12
        assertEquals("不及格", r.level)
        assertNull(parseRunSeconds("3'75"))
    }
}
