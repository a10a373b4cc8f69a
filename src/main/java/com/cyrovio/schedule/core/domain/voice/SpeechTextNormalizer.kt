package com.cyrovio.schedule.core.domain.voice

/** 朗读文本规范化所做的一步变换。 */
enum class SpeechTransform(val label: String) {
    Whitespace("合并空白"),
    Pronunciation("读法替换"),
}

/**
 * 把一段原文整理成交给分段器的朗读文本：合并空白，再按 [ScriptOptions.pronunciationMode]
 * 过一遍 [PronunciationEngine]（缩写、数字、多音字）。
 */
object SpeechTextNormalizer {
    private val spaces = Regex("\\s+")

    fun normalize(raw: String, options: ScriptOptions): NormalizedSpeech {
        val transforms = mutableListOf<SpeechTransform>()
        val collapsed = raw.replace(spaces, " ").trim()
        if (collapsed != raw) transforms += SpeechTransform.Whitespace
        val pronunciation = PronunciationEngine.pronounce(collapsed, PronunciationOptions(mode = options.pronunciationMode))
        if (pronunciation.applied.isNotEmpty()) transforms += SpeechTransform.Pronunciation
        return NormalizedSpeech(pronunciation.spoken, pronunciation, transforms)
    }
}
