package com.cyrovio.schedule.core.domain.poster

/**
 * 底纹参数。[spacingPx]/[thicknessPx] 以 1080px 设计宽为基准；[seed] 让随机类底纹可复现。
 */
data class PosterTextureSpec(
    val kind: PosterTextureKind = PosterTextureKind.NONE,
    val color: Int = PosterColors.BLACK,
    val opacity: Float = 0.06f,
    val spacingPx: Float = 24f,
    val thicknessPx: Float = 1.2f,
    val angleDeg: Float = 30f,
    val density: Float = 0.5f,
    val seed: Int = 7,
) {
    val visible: Boolean get() = kind != PosterTextureKind.NONE && opacity > 0f

    fun normalized(): PosterTextureSpec = copy(
        opacity = opacity.coerceIn(0f, 1f),
        spacingPx = spacingPx.coerceIn(6f, 200f),
        thicknessPx = thicknessPx.coerceIn(0.2f, 8f),
        angleDeg = angleDeg.coerceIn(-80f, 80f),
        density = density.coerceIn(0f, 1f),
    )

    companion object {
        val None = PosterTextureSpec()
    }
}
