package com.cyrovio.schedule.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/*
 * 体测计算器：按《国家学生体质健康标准》大学组（大一大二 / 大三大四，男 / 女）的评分表算出各项得分、
 * 加权标准分、引体向上 / 仰卧起坐与长跑的附加分、总分与等级，以及 BMI 的得分与等级。
 * 表中每行 [FtRow] 是一个得分及男一二、男三四、女一二、女三四四列的门槛值。
 */

// ---------------------------- BMI ----------------------------

internal fun calcBmi(male: Boolean, heightCm: Double, weightKg: Double): BmiResult {
    val m = heightCm / 100
    val bmi = ((weightKg / (m * m)) * 10).roundToInt() / 10.0
    val low = if (male) 17.8 else 17.1
    return when {
        bmi <= low -> BmiResult(bmi, "低体重", 80)
        bmi < 24.0 -> BmiResult(bmi, "正常", 100)
        bmi < 28.0 -> BmiResult(bmi, "超重", 80)
        else -> BmiResult(bmi, "肥胖", 60)
    }
}

// ---------------------------- 计算器 ----------------------------

/** 一次体测的成绩；run 为 1000 米（男）或 800 米（女）的秒数，strength 为引体向上（男）或仰卧起坐（女）个数。 */
internal data class FtInput(
    val male: Boolean,
    val senior: Boolean,
    val heightCm: Double,
    val weightKg: Double,
    val vital: Double,
    val sprint: Double,
    val reach: Double,
    val jump: Double,
    val strength: Double,
    val run: Double,
)

private fun FtRow.limit(male: Boolean, senior: Boolean): Double? = if (male) (if (senior) m34 else m12) else (if (senior) f34 else f12)

/** 达到的最高一档得分；lowerBetter 的项目（短跑、长跑）成绩不超过门槛即达到。 */
private fun scoreOf(table: List<FtRow>, value: Double, male: Boolean, senior: Boolean, lowerBetter: Boolean = false): Int =
    table.firstOrNull { row ->
        val limit = row.limit(male, senior) ?: return@firstOrNull false
        if (lowerBetter) value <= limit + 1e-9 else value >= limit - 1e-9
    }?.score ?: 0

/** 超过满分门槛的部分换算附加分（每项最多 10 分）。steps 为得 1..10 分所需的超出量。 */
private fun bonusOf(beyond: Double, steps: List<Int>): Int = steps.count { beyond >= it }

private val BONUS_PULL = (1..10).toList()
private val BONUS_SITUP = listOf(2, 4, 6, 7, 8, 9, 10, 11, 12, 13)
private val BONUS_RUN_MALE = listOf(4, 8, 12, 16, 20, 23, 26, 29, 32, 35)
private val BONUS_RUN_FEMALE = listOf(5, 10, 15, 20, 25, 30, 35, 40, 45, 50)

internal fun fitnessLevel(total: Int): String = when {
    total >= 90 -> "优秀"
    total >= 80 -> "良好"
    total >= 60 -> "及格"
    else -> "不及格"
}

internal fun calcFitness(i: FtInput): CalcResult {
    val bmi = calcBmi(i.male, i.heightCm, i.weightKg)
    val details = listOf(
        Triple("体重指数（BMI）", bmi.score, 0.15),
        Triple("肺活量", scoreOf(FT_VITAL, i.vital, i.male, i.senior), 0.15),
        Triple("50米跑", scoreOf(FT_SPRINT, i.sprint, i.male, i.senior, lowerBetter = true), 0.20),
        Triple("坐位体前屈", scoreOf(FT_REACH, i.reach, i.male, i.senior), 0.10),
        Triple("立定跳远", scoreOf(FT_JUMP, i.jump, i.male, i.senior), 0.10),
        Triple(if (i.male) "引体向上" else "仰卧起坐", scoreOf(FT_STRENGTH, i.strength, i.male, i.senior), 0.10),
        Triple(if (i.male) "1000米跑" else "800米跑", scoreOf(FT_RUN, i.run, i.male, i.senior, lowerBetter = true), 0.20),
    )
    val standard = details.sumOf { it.second * it.third }.roundToInt()
    val fullStrength = FT_STRENGTH.first().limit(i.male, i.senior)!!
    val fullRun = FT_RUN.first().limit(i.male, i.senior)!!
    val bonus = bonusOf(i.strength - fullStrength, if (i.male) BONUS_PULL else BONUS_SITUP) +
        bonusOf(fullRun - i.run, if (i.male) BONUS_RUN_MALE else BONUS_RUN_FEMALE)
    val total = standard + bonus
    return CalcResult(total, standard, bonus, fitnessLevel(total), details)
}

/** "3'45"、"3:45"、"3.45"（分.秒）或纯秒数，解析为秒。 */
internal fun parseRunSeconds(text: String): Double? {
    val parts = text.trim().split('\'', ':', '.', '′').filter { it.isNotEmpty() }
    return when (parts.size) {
        1 -> parts[0].toDoubleOrNull()
        2 -> {
            val m = parts[0].toIntOrNull(); val s = parts[1].toIntOrNull()
            if (m == null || s == null || s >= 60) null else (m * 60 + s).toDouble()
        }
        else -> null
    }
}

@Composable
fun FitnessTestScreen(vm: AppViewModel) {
    var male by remember { mutableStateOf(true) }
    var senior by remember { mutableStateOf(false) }
    val fields = remember { List(8) { mutableStateOf("") } }
    var result by remember { mutableStateOf<Pair<CalcResult, BmiResult>?>(null) }
    var error by remember { mutableStateOf("") }
    val labels = listOf("身高（cm）", "体重（kg）", "肺活量（ml）", "50米跑（秒）", "坐位体前屈（cm）", "立定跳远（cm）",
        if (male) "引体向上（个）" else "仰卧起坐（个）", if (male) "1000米跑（分'秒）" else "800米跑（分'秒）")
    GlassScreen { backdrop ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
            AhutCard(backdrop) {
                AhutSegmented(listOf("男", "女"), if (male) 0 else 1, onSelect = { male = it == 0; result = null })
                Spacer(Modifier.height(8.dp))
                AhutSegmented(listOf("大一大二", "大三大四"), if (senior) 1 else 0, onSelect = { senior = it == 1; result = null })
                labels.forEachIndexed { idx, label ->
                    Spacer(Modifier.height(8.dp))
                    AhutTextField(value = fields[idx].value, onValueChange = { fields[idx].value = it }, label = label, placeholder = label,
                        keyboardType = if (idx == 7) KeyboardType.Text else KeyboardType.Decimal)
                }
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp)); AhutText(error, color = palDanger, size = 12)
                }
                Spacer(Modifier.height(10.dp))
                AhutButton("计算", onClick = {
                    val nums = fields.take(7).map { it.value.trim().toDoubleOrNull() }
                    val run = parseRunSeconds(fields[7].value)
                    if (nums.any { it == null } || run == null || nums[0]!! <= 0 || nums[1]!! <= 0) {
                        error = "请完整填写各项成绩"; result = null
                    } else {
                        error = ""
                        val n = nums.map { it!! }
                        val input = FtInput(male, senior, n[0], n[1], n[2], n[3], n[4], n[5], n[6], run)
                        result = calcFitness(input) to calcBmi(male, n[0], n[1])
                        val (calc, bmi) = result!!
                        com.cyrovio.schedule.compose.life.FitnessRecordStore.add(vm.core.prefs, com.cyrovio.schedule.compose.life.FitnessRecord(
                            java.time.LocalDate.now().toString(), n[0], n[1], bmi.bmi, n[2].roundToInt(), if (male) n[6].roundToInt() else 0, n[4], calc.total, calc.level), male)
                    }
                }, fullWidth = true)
            }
            result?.let { (calc, bmi) ->
                AhutCard(backdrop) {
                    AhutText("总分 ${calc.total}", size = 24, weight = FontWeight.Bold)
                    AhutText(calc.level, color = palAccent, size = 15, weight = FontWeight.Bold)
                    AhutInfoLine("标准分", calc.standard.toString())
                    AhutInfoLine("附加分", calc.bonus.toString())
                    AhutInfoLine("BMI", "${bmi.bmi}（${bmi.level}，${bmi.score} 分）")
                    calc.details.forEach { (name, score, weight) ->
                        Row { AhutInfoLine(name, "$score 分 × ${(weight * 100).roundToInt()}%") }
                    }
                }
            }
        }
    }
}

/** 体测记录页对照的标准：及格为 60 分一档、优秀为 90 分一档（大一大二列）；BMI 的正常范围为合格。引体向上只对男生。 */
internal fun fitnessStandards(male: Boolean): List<com.cyrovio.schedule.compose.life.FitnessStandard> {
    fun row(table: List<FtRow>, score: Int) = table.first { it.score == score }
    fun std(kind: com.cyrovio.schedule.compose.life.FitnessMetricKind, table: List<FtRow>) = com.cyrovio.schedule.compose.life.FitnessStandard(
        kind, row(table, 60).m12!!, row(table, 60).f12!!, excellentMale = row(table, 90).m12, excellentFemale = row(table, 90).f12,
    )
    return listOfNotNull(
        com.cyrovio.schedule.compose.life.FitnessStandard(com.cyrovio.schedule.compose.life.FitnessMetricKind.BMI, 17.9, 17.2, 23.9, 23.9),
        std(com.cyrovio.schedule.compose.life.FitnessMetricKind.VITAL_CAPACITY, FT_VITAL),
        if (male) std(com.cyrovio.schedule.compose.life.FitnessMetricKind.PULL_UP, FT_STRENGTH) else null,
        std(com.cyrovio.schedule.compose.life.FitnessMetricKind.SIT_AND_REACH, FT_REACH),
    )
}

// ---------------------------- 评分表 ----------------------------

private val FT_VITAL = listOf(
    FtRow(100, 5040.0, 5140.0, 3400.0, 3450.0),
    FtRow(95, 4920.0, 5020.0, 3350.0, 3400.0),
    FtRow(90, 4800.0, 4900.0, 3300.0, 3350.0),
    FtRow(85, 4550.0, 4650.0, 3150.0, 3200.0),
    FtRow(80, 4300.0, 4400.0, 3000.0, 3050.0),
    FtRow(78, 4180.0, 4280.0, 2900.0, 2950.0),
    FtRow(76, 4060.0, 4160.0, 2800.0, 2850.0),
    FtRow(74, 3940.0, 4040.0, 2700.0, 2750.0),
    FtRow(72, 3820.0, 3920.0, 2600.0, 2650.0),
    FtRow(70, 3700.0, 3800.0, 2500.0, 2550.0),
    FtRow(68, 3580.0, 3680.0, 2400.0, 2450.0),
    FtRow(66, 3460.0, 3560.0, 2300.0, 2350.0),
    FtRow(64, 3340.0, 3440.0, 2200.0, 2250.0),
    FtRow(62, 3220.0, 3320.0, 2100.0, 2150.0),
    FtRow(60, 3100.0, 3200.0, 2000.0, 2050.0),
    FtRow(50, 2940.0, 3030.0, 1960.0, 2010.0),
    FtRow(40, 2780.0, 2860.0, 1920.0, 1970.0),
    FtRow(30, 2620.0, 2690.0, 1880.0, 1930.0),
    FtRow(20, 2460.0, 2520.0, 1840.0, 1890.0),
    FtRow(10, 2300.0, 2350.0, 1800.0, 1850.0),
)

private val FT_SPRINT = listOf(
    FtRow(100, 6.7, 6.6, 7.5, 7.4),
    FtRow(95, 6.8, 6.7, 7.6, 7.5),
    FtRow(90, 6.9, 6.8, 7.7, 7.6),
    FtRow(85, 7.0, 6.9, 8.0, 7.9),
    FtRow(80, 7.1, 7.0, 8.3, 8.2),
    FtRow(78, 7.3, 7.2, 8.5, 8.4),
    FtRow(76, 7.5, 7.4, 8.7, 8.6),
    FtRow(74, 7.7, 7.6, 8.9, 8.8),
    FtRow(72, 7.9, 7.8, 9.1, 9.0),
    FtRow(70, 8.1, 8.0, 9.3, 9.2),
    FtRow(68, 8.3, 8.2, 9.5, 9.4),
    FtRow(66, 8.5, 8.4, 9.7, 9.6),
    FtRow(64, 8.7, 8.6, 9.9, 9.8),
    FtRow(62, 8.9, 8.8, 10.1, 10.0),
    FtRow(60, 9.1, 9.0, 10.3, 10.2),
    FtRow(50, 9.3, 9.2, 10.5, 10.4),
    FtRow(40, 9.5, 9.4, 10.7, 10.6),
    FtRow(30, 9.7, 9.6, 10.9, 10.8),
    FtRow(20, 9.9, 9.8, 11.1, 11.0),
    FtRow(10, 10.1, 10.0, 11.3, 11.2),
)

private val FT_REACH = listOf(
    FtRow(100, 24.9, 25.1, 25.8, 26.3),
    FtRow(95, 23.1, 23.3, 24.0, 24.4),
    FtRow(90, 21.3, 21.5, 22.2, 22.4),
    FtRow(85, 19.5, 19.9, 20.6, 21.0),
    FtRow(80, 17.7, 18.2, 19.0, 19.5),
    FtRow(78, 16.3, 16.8, 17.7, 18.2),
    FtRow(76, 14.9, 15.4, 16.4, 16.9),
    FtRow(74, 13.5, 14.0, 15.1, 15.6),
    FtRow(72, 12.1, 12.6, 13.8, 14.3),
    FtRow(70, 10.7, 11.2, 12.5, 13.0),
    FtRow(68, 9.3, 9.8, 11.2, 11.7),
    FtRow(66, 7.9, 8.4, 9.9, 10.4),
    FtRow(64, 6.5, 7.0, 8.6, 9.1),
    FtRow(62, 5.1, 5.6, 7.3, 7.8),
    FtRow(60, 3.7, 4.2, 6.0, 6.5),
    FtRow(50, 2.7, 3.2, 5.2, 5.7),
    FtRow(40, 1.7, 2.2, 4.4, 4.9),
    FtRow(30, 0.7, 1.2, 3.6, 4.1),
    FtRow(20, -0.3, 0.2, 2.8, 3.3),
    FtRow(10, -1.3, -0.8, 2.0, 2.5),
)

private val FT_JUMP = listOf(
    FtRow(100, 273.0, 275.0, 207.0, 208.0),
    FtRow(95, 268.0, 270.0, 201.0, 202.0),
    FtRow(90, 263.0, 265.0, 195.0, 196.0),
    FtRow(85, 256.0, 258.0, 188.0, 189.0),
    FtRow(80, 248.0, 250.0, 181.0, 182.0),
    FtRow(78, 244.0, 246.0, 178.0, 179.0),
    FtRow(76, 240.0, 242.0, 175.0, 176.0),
    FtRow(74, 236.0, 238.0, 172.0, 173.0),
    FtRow(72, 232.0, 234.0, 169.0, 170.0),
    FtRow(70, 228.0, 230.0, 166.0, 167.0),
    FtRow(68, 224.0, 226.0, 163.0, 164.0),
    FtRow(66, 220.0, 222.0, 160.0, 161.0),
    FtRow(64, 216.0, 218.0, 157.0, 158.0),
    FtRow(62, 212.0, 214.0, 154.0, 155.0),
    FtRow(60, 208.0, 210.0, 151.0, 152.0),
    FtRow(50, 203.0, 205.0, 146.0, 147.0),
    FtRow(40, 198.0, 200.0, 141.0, 142.0),
    FtRow(30, 193.0, 195.0, 136.0, 137.0),
    FtRow(20, 188.0, 190.0, 131.0, 132.0),
    FtRow(10, 183.0, 185.0, 126.0, 127.0),
)

private val FT_RUN = listOf(
    FtRow(100, 197.0, 195.0, 198.0, 196.0),
    FtRow(95, 202.0, 200.0, 204.0, 202.0),
    FtRow(90, 207.0, 205.0, 210.0, 208.0),
    FtRow(85, 214.0, 212.0, 217.0, 215.0),
    FtRow(80, 222.0, 220.0, 224.0, 222.0),
    FtRow(78, 227.0, 225.0, 229.0, 227.0),
    FtRow(76, 232.0, 230.0, 234.0, 232.0),
    FtRow(74, 237.0, 235.0, 239.0, 237.0),
    FtRow(72, 242.0, 240.0, 244.0, 242.0),
    FtRow(70, 247.0, 245.0, 249.0, 247.0),
    FtRow(68, 252.0, 250.0, 254.0, 252.0),
    FtRow(66, 257.0, 255.0, 259.0, 257.0),
    FtRow(64, 262.0, 260.0, 264.0, 262.0),
    FtRow(62, 267.0, 265.0, 269.0, 267.0),
    FtRow(60, 272.0, 270.0, 274.0, 272.0),
    FtRow(50, 292.0, 290.0, 284.0, 282.0),
    FtRow(40, 312.0, 310.0, 294.0, 292.0),
    FtRow(30, 332.0, 330.0, 304.0, 302.0),
    FtRow(20, 352.0, 350.0, 314.0, 312.0),
    FtRow(10, 372.0, 370.0, 324.0, 322.0),
)

private val FT_STRENGTH = listOf(
    FtRow(100, 19.0, 20.0, 56.0, 57.0),
    FtRow(95, 18.0, 19.0, 54.0, 55.0),
    FtRow(90, 17.0, 18.0, 52.0, 53.0),
    FtRow(85, 16.0, 17.0, 49.0, 50.0),
    FtRow(80, 15.0, 16.0, 46.0, 47.0),
    FtRow(78, null, null, 44.0, 45.0),
    FtRow(76, 14.0, 15.0, 42.0, 43.0),
    FtRow(74, null, null, 40.0, 41.0),
    FtRow(72, 13.0, 14.0, 38.0, 39.0),
    FtRow(70, null, null, 36.0, 37.0),
    FtRow(68, 12.0, 13.0, 34.0, 35.0),
    FtRow(66, null, null, 32.0, 33.0),
    FtRow(64, 11.0, 12.0, 30.0, 31.0),
    FtRow(62, null, null, 28.0, 29.0),
    FtRow(60, 10.0, 11.0, 26.0, 27.0),
    FtRow(50, 9.0, 10.0, 24.0, 25.0),
    FtRow(40, 8.0, 9.0, 22.0, 23.0),
    FtRow(30, 7.0, 8.0, 20.0, 21.0),
    FtRow(20, 6.0, 7.0, 18.0, 19.0),
    FtRow(10, 5.0, 6.0, 16.0, 17.0),
)
