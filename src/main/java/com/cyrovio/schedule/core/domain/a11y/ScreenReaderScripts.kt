/*
 * Holds one shared ScreenReaderScript for each locale, and of maps a ScriptLocale to the matching
 * instance so callers reuse it instead of constructing their own.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 预设的中文 / 英文文案实例。UI 层直接 `ScreenReaderScripts.Chinese` 拿实例调用即可，
 * 不必每次 new。
 */
object ScreenReaderScripts {
    val Chinese: ScreenReaderScript = ScreenReaderScript(ScriptLocale.Chinese)
    val English: ScreenReaderScript = ScreenReaderScript(ScriptLocale.English)

    fun of(locale: ScriptLocale): ScreenReaderScript =
        when (locale) {
            ScriptLocale.Chinese -> Chinese
            ScriptLocale.English -> English
        }
}
