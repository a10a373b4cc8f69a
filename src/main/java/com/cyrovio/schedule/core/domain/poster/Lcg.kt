/*
 * Seeded linear congruential generator; equal seeds replay identical sequences.
 */
package com.cyrovio.schedule.core.domain.poster

/** 可复现随机生成器（线性同余）。 */
internal class Lcg(seed: Int) {
    private var state: Int = seed * 1664525 + 1013904223
    fun nextInt(): Int { state = state * 1664525 + 1013904223; return state }
    /**
     * The top 24 bits divided by 2^24 give a float in [0, 1).
     */
    fun nextFloat(): Float = ((nextInt() ushr 8) and 0xFFFFFF).toFloat() / (0x1000000).toFloat()
    fun nextBetween(min: Float, max: Float): Float = min + (max - min) * nextFloat()
}
