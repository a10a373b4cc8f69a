/*
 * Maps a numeric score to a named grade band with its 4-point value, checking the bands from the
 * highest threshold down.
 */
package com.cyrovio.schedule.core.data.academic

enum class GradeLevel(val label: String, val minScore: Double, val point4: Double) {
    Excellent(label = "优秀", minScore = 90.0, point4 = 4.0),
    Good(label = "良好", minScore = 80.0, point4 = 3.0),
    Fair(label = "中等", minScore = 70.0, point4 = 2.0),
    Pass(label = "及格", minScore = 60.0, point4 = 1.0),
    Fail(label = "不及格", minScore = 0.0, point4 = 0.0);

    companion object {
        fun of(score: Double?): GradeLevel? {
            if (score == null || !score.isFinite()) return null
            // Null or non-finite scores give null, and a negative score matches no band and falls
            // back to Fail; 85 misses Excellent and lands on Good.
            return entries.firstOrNull { score >= it.minScore } ?: Fail
        }
    }
}
