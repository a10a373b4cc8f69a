package com.cyrovio.schedule.core.domain.a11y

/**
 * [MotionPolicyInput]——动效策略输入：把**所有会影响动效决策的信号**收束到一个值。
 *
 * 纯数据。[Follow] 为"跟随系统"语义的中性默认。
 */
data class MotionPolicyInput(
    /**
     * 系统"减弱动态效果"——强制 reduceMotion + instant。
     * **用户显式开"始终开启动效"则无视本位**。
     */
    val systemReduceMotion: Boolean = false,
    /**
     * 系统动画缩放比例——决议时夹到 0–5；<= 0 视同系统减弱动态效果。
     * 默认 1f。
     */
    val animatorDurationScale: Float = 1f,
    /** 省电模式——降级。 */
    val batterySaver: Boolean = false,
    /** 数据节省——降级。 */
    val dataSaver: Boolean = false,
    /** 低端设备——降级。 */
    val lowEndDevice: Boolean = false,
    /**
     * 用户**显式动效首选**（[MotionUserPreference]）：
     * `AlwaysFull` 最高优先，无视系统减弱动态效果；`Reduce` 直接降级；`null` 随系统。
     */
    val userPreference: MotionUserPreference? = null,
    /** 帧耗时预算（ms）——1–11 时按帧预算降级。默认 16。 */
    val frameBudgetMs: Int = 16,
) {
    /**
     * Equals all defaults: scale 1, no flags, no preference, and frame budget 16, which is outside
     * 1–11, so resolve(Follow) returns full motion at durationScale 1.
     */
    companion object {
        /** "全随系统"中性默认。 */
        val Follow: MotionPolicyInput = MotionPolicyInput()
    }
}
