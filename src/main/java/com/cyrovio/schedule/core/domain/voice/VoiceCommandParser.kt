/*
 * Turns spoken Chinese text into structured voice commands. normalize strips wake words, folds
 * full-width characters, drops punctuation and removes polite prefixes from the start. parseSingle
 * then combines lexicon phrase ranking, slot extraction and an ordered chain of fallback rules to
 * pick an intent and a confidence. parse handles one sentence, while parseAll first splits on
 * connective words and semicolons and parses each piece. Catalog suggestions are attached unless a
 * command is both known and confident. The object keeps no mutable state, so results depend only
 * on the input, the CommandContext and the lexicon and catalog data.
 */
package com.cyrovio.schedule.core.domain.voice

import java.util.Locale
import kotlin.math.abs

object VoiceCommandParser {
    /**
     * Lower bound that buildCommand clamps the confidence of every non-Unknown command to; Unknown
     * commands may drop to 0.
     */
    const val MinimumConfidence: Float = 0.05f
    const val ConfidentThreshold: Float = 0.75f

    /**
     * Spaces and ASCII periods are not in this class, so decimal speeds such as 1.5 survive
     * normalization, while the Chinese full stop is removed.
     */
    private val removePunctuation = Regex("[，。！？；、,!?;：:“”‘’\"（）()【】\\[\\]]")
    /**
     * Group 1 holds the week number as one or two digits or up to three Chinese numerals, and the
     * leading 第 is optional.
     */
    private val weekNumberPattern = Regex("第?(\\d{1,2}|[一二三四五六七八九十]{1,3})周")
    /**
     * Group 1 is the optional relative-week prefix and group 2 the day character; 日 and 天 both map
     * to day 7 in extractSlots.
     */
    private val weekdayPattern = Regex("(下|这|本|上)?(?:周|星期|礼拜)([一二三四五六日天1-7])")
    /**
     * Captures the number before a multiplier word, for example 1.5倍速 gives 1.5.
     */
    private val speedNumberPattern = Regex("(\\d+(?:\\.\\d+)?)\\s*(倍速|倍|x|X)")
    /**
     * Captures a bare number after 语速 with an optional verb; extractSlots reads values above 3 as
     * percentages, so 语速调到120 gives 1.2.
     */
    private val speedAfterWordPattern = Regex("语速\\s*(?:调到|调成|设为|设置为|变成)?\\s*(\\d+(?:\\.\\d+)?)")
    /**
     * The percent sign is not stripped by normalize, so 80% survives and becomes 0.8 in
     * extractSlots.
     */
    private val percentSpeedPattern = Regex("(\\d{2,3})\\s*%")
    /**
     * The lazy capture stops before an optional suffix anchored at the end, so 查一下高数的课 captures 高数
     * rather than 高数的课.
     */
    private val searchPattern = Regex("(?:查一下|查询|搜索|搜一下|搜|查找|找一下|找|看看|关于|讲讲|讲解|读一下)\\s*(.+?)(?:的课|课程|课表|在哪|在哪里)?$")
    /**
     * Captures whatever precedes a trailing location question, for example 高数在哪 gives 高数;
     * extractSlots only tries it when searchPattern finds nothing.
     */
    private val wherePattern = Regex("(.+?)(?:在哪|在哪里|哪个教室|什么地方)$")
    /**
     * Anchored at the start, so an open verb only counts when it begins the normalized sentence.
     */
    private val openVerbPattern = Regex("^(?:打开|进入|去|切换到|跳到)")

    // 唤醒词会从整句中移除，礼貌前缀只在句首去掉。
    private val wakeWords = listOf("你好小助手", "你好课表", "小助手", "课表助手", "语音助手", "你好", "嗨", "喂")
    /**
     * Removed repeatedly from the start, and only while at least two characters would remain after
     * the prefix.
     */
    private val politePrefixes = listOf("帮我", "麻烦", "请", "我想", "我要", "能不能", "可以")
    // 按连接词拆分多条命令。
    private val splitWords = listOf("然后再", "然后", "接着", "并且", "顺便", "之后")

    /**
     * Longer wake words are listed before their substrings, so 你好课表 is removed whole instead of 你好
     * going first and leaving 课表 behind to affect parsing.
     */
    fun normalize(raw: String): String {
        var text = raw.trim()
        wakeWords.forEach { word -> text = text.replace(word, "") }
        // 全角数字、字母与空格、句点转为半角
        text = text
            .map { char ->
                when (char) {
                    in '０'..'９' -> ('0'.code + (char.code - '０'.code)).toChar()
                    in 'Ａ'..'Ｚ' -> ('A'.code + (char.code - 'Ａ'.code)).toChar()
                    in 'ａ'..'ｚ' -> ('a'.code + (char.code - 'ａ'.code)).toChar()
                    '　' -> ' '
                    '．' -> '.'
                    else -> char
                }
            }
            .joinToString("")
            .lowercase()
            .trim()
        // Runs after full-width folding, so full-width and ASCII forms of the same mark are both
        // removed.
        text = text.replace(removePunctuation, "")
        while (true) {
            // The length check keeps short sentences intact: for 我要听, 3 is not greater than 2 + 1,
            // so nothing is stripped. 麻烦请帮我打开设置 loses 麻烦, then 请, then 帮我, leaving 打开设置.
            val prefix = politePrefixes.firstOrNull { text.startsWith(it) && text.length > it.length + 1 } ?: break
            text = text.removePrefix(prefix).trim()
        }
        // Collapses internal whitespace runs left behind by removed words into single spaces.
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * A blank result, such as input made only of a wake word, yields no commands and four
     * suggestions. Otherwise suggestions are skipped only when the single command is known and
     * confident.
     */
    fun parse(raw: String, context: CommandContext = CommandContext()): VoiceCommandParse {
        val normalized = normalize(raw)
        if (normalized.isBlank()) {
            return VoiceCommandParse(
                text = raw,
                normalized = normalized,
                commands = emptyList(),
                suggestions = suggest(raw, context, limit = 4)
            )
        }
        val command = parseSingle(raw = raw, normalized = normalized, context = context)
        return VoiceCommandParse(
            text = raw,
            normalized = normalized,
            commands = listOf(command),
            suggestions = if (!command.isUnknown && command.isConfident) emptyList() else suggest(raw, context, limit = 4)
        )
    }

    /**
     * The whole input is still normalized for the result text. When splitting gives at most one
     * piece, this defers to parse so single commands behave the same through both entry points.
     */
    fun parseAll(raw: String, context: CommandContext = CommandContext()): VoiceCommandParse {
        val normalized = normalize(raw)
        val pieces = splitCommand(raw)
        if (pieces.size <= 1) return parse(raw, context)
        // Pieces that normalize to blank are dropped, so commands can end up empty, in which case
        // suggestions are always added.
        val commands = pieces.map { part -> part to normalize(part) }
            .filter { it.second.isNotBlank() }
            .map { (part, norm) -> parseSingle(part, norm, context) }
        return VoiceCommandParse(
            text = raw,
            normalized = normalized,
            commands = commands,
            suggestions = if (commands.any { !it.isUnknown && it.isConfident }) emptyList() else suggest(raw, context, 4)
        )
    }

    /**
     * Splitting runs on the raw text, before normalization removes semicolons.
     */
    private fun splitCommand(raw: String): List<String> {
        var marked = raw
        // 然后再 comes before 然后 so the trailing 再 is not left at the start of the next piece; each
        // connective becomes a '|' marker.
        splitWords.forEach { word -> marked = marked.replace(word, "|") }
        return marked.split('|', '；', ';')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * Rules run in a fixed order. The best lexicon phrase sets the starting intent. Playback and
     * speed fill in when unset, and an open verb plus a page overrides everything. Search,
     * schedule reading, help and fuzzy matching apply only while the intent is still Unknown.
     * Confidence adjustments and the ambiguity penalty come last.
     */
    private fun parseSingle(raw: String, normalized: String, context: CommandContext): VoiceCommand {
        val slots = extractSlots(raw, normalized, context)
        val matchedPhrase = bestPhrase(normalized)
        var intent = matchedPhrase?.intent ?: VoiceCommandIntent.Unknown
        var canonical = matchedPhrase?.canonical.orEmpty()
        var playback = matchedPhrase?.playback
        var page = matchedPhrase?.page
        var confidence = if (matchedPhrase != null) phraseConfidence(normalized, matchedPhrase) else 0f
        val notes = mutableListOf<String>()

        // The page comes from pageMatch even when the intent came from another phrase, and a
        // non-null page later blocks the schedule and help fallbacks.
        page = page ?: pageMatch(normalized)?.page
        if (playback == null) {
            val playbackPhrase = VoiceLexicon.playbackPhrases.firstOrNull { normalized.contains(it.phrase) }
            // A playback phrase is adopted only for Unknown or Playback intents; for an existing
            // Playback intent only the directive is filled, and canonical and confidence are kept.
            if (playbackPhrase != null && (intent == VoiceCommandIntent.Unknown || intent == VoiceCommandIntent.Playback)) {
                playback = playbackPhrase.playback
                if (intent == VoiceCommandIntent.Unknown) {
                    intent = VoiceCommandIntent.Playback
                    canonical = playbackPhrase.canonical.orEmpty()
                    confidence = maxOf(confidence, phraseConfidence(normalized, playbackPhrase))
                }
            }
        }
        slots.firstOrNull { it.type == CommandSlotType.Speed }?.let {
            // 有语速槽位且尚未识别出其他意图时，解释为语速设置。
            if (intent == VoiceCommandIntent.Unknown || intent == VoiceCommandIntent.SetSpeed) {
                intent = VoiceCommandIntent.SetSpeed
                canonical = when {
                    // extractSlots stores the whole normalized sentence as the speed slot's raw
                    // text, so this checks the entire sentence for 快 or 慢.
                    it.raw.contains("快") -> "快一点"
                    it.raw.contains("慢") -> "慢一点"
                    else -> "语速调到"
                }
                confidence = maxOf(confidence, 0.86f)
            }
        }
        // This overrides any intent found earlier and clears playback, so a page-opening sentence
        // never also carries a playback directive.
        if (page != null && openVerbPattern.containsMatchIn(normalized)) {
            intent = VoiceCommandIntent.OpenPage
            canonical = "打开${page.label}"
            confidence = maxOf(confidence, 0.90f)
            playback = null
        }
        if (intent == VoiceCommandIntent.Unknown) {
            val query = slots.firstOrNull { it.type == CommandSlotType.Query || it.type == CommandSlotType.Course }
            // A course or query slot alone is not enough; a search verb or location word must also
            // appear. Confidence is set, not raised, to 0.64.
            if (query != null && listOf("查", "搜", "找", "在哪", "哪里", "哪个教室").any(normalized::contains)) {
                intent = VoiceCommandIntent.Search
                canonical = if (query.type == CommandSlotType.Course) "查一下${query.normalized}" else "搜索${query.normalized}"
                notes += "根据搜索动词推断"
                confidence = 0.64f
            }
        }
        if (intent == VoiceCommandIntent.Unknown && page == null && playback == null) {
            val weekday = slots.firstOrNull { it.type == CommandSlotType.Weekday }
            // For 周三的课 the weekday slot holds 3, so the canonical phrase becomes 周3 followed by
            // 的课.
            if (weekday != null && normalized.contains("课")) {
                intent = VoiceCommandIntent.ReadSchedule
                canonical = "周${weekday.normalized}的课"
                notes += "根据星期与课表关键词推断"
                confidence = 0.72f
            }
        }
        if (intent == VoiceCommandIntent.Unknown && page == null && playback == null) {
            val helpWords = listOf("帮助", "怎么用", "能做什么", "指令", "命令")
            if (helpWords.any { normalized.contains(it) }) {
                intent = VoiceCommandIntent.Help
                canonical = "帮助"
                confidence = 0.7f
            }
        }
        if (intent == VoiceCommandIntent.Unknown) {
            // Fuzzy confidence is 0.46 + similarity × 0.18, so similarity 0.8 gives 0.604.
            // Playback is overwritten even when the fuzzy phrase has none.
            val fuzzy = fuzzyMatch(normalized)
            if (fuzzy != null) {
                intent = fuzzy.intent
                canonical = fuzzy.canonical.orEmpty()
                playback = fuzzy.playback
                page = page ?: fuzzy.page
                val similarity = TextSimilarity.similarity(normalized, fuzzy.phrase)
                confidence = (0.46f + similarity * 0.18f)
                notes += "模糊匹配「${fuzzy.phrase}」"
            }
        }
        if (intent != VoiceCommandIntent.Unknown) {
            // Each slot adds 0.015, capped at 0.045 once there are three slots.
            confidence += minOf(0.045f, slots.size * 0.015f)
            // A 20-character sentence whose matched phrase has 4 characters exceeds 16, so it
            // loses 0.06.
            if (normalized.length > 18 && matchedPhrase != null && normalized.length > matchedPhrase.phrase.length * 4) {
                confidence -= 0.06f
                notes += "句子较长，只识别到关键短语"
            }
            if (slots.isEmpty() && intent in setOf(
                    VoiceCommandIntent.ReadSchedule,
                    VoiceCommandIntent.Search,
                    VoiceCommandIntent.SetSpeed
                )
            ) {
                confidence -= 0.04f
            }
        }
        // When the top two contained phrases have different intents and scores within 0.06,
        // confidence drops by 0.10 and the runner-up is recorded. This runs whichever rule chose
        // the intent.
        val ranked = rankPhrases(normalized)
        val ambiguous = mutableListOf<String>()
        if (ranked.size >= 2) {
            val first = ranked[0]
            val second = ranked[1]
            if (first.first.intent != second.first.intent && abs(first.second - second.second) < 0.06f) {
                confidence -= 0.10f
                ambiguous += second.first.canonical.orEmpty()
                notes += "也可能是在说「${second.first.canonical.orEmpty()}」"
            }
        }
        var speedValue = slots.firstOrNull { it.type == CommandSlotType.Speed }?.floatValue
        // A SetSpeed intent without a numeric slot steps from the current speed. With currentSpeed
        // 1.0 and 快一点 the result is 1.25, formatted as 1.25; the range stays 0.5 to 2.0.
        if (intent == VoiceCommandIntent.SetSpeed && speedValue == null) {
            val delta = when {
                normalized.contains("快") -> 0.25f
                normalized.contains("慢") -> -0.25f
                else -> 0f
            }
            speedValue = (context.currentSpeed + delta).coerceIn(0.5f, 2.0f)
            val speedText = String.format(Locale.ROOT, "%.2f", speedValue)
            return buildCommand(
                raw = raw,
                normalized = normalized,
                intent = intent,
                canonical = canonical,
                confidence = confidence,
                slots = addOrReplace(
                    slots,
                    CommandSlot(
                        CommandSlotType.Speed,
                        raw,
                        speedText,
                        0,
                        normalized.length
                    )
                ),
                playback = playback,
                page = page,
                speed = speedValue,
                ambiguous = ambiguous,
                notes = notes
            )
        }
        return buildCommand(
            raw = raw,
            normalized = normalized,
            intent = intent,
            canonical = canonical,
            confidence = confidence,
            slots = slots,
            playback = playback,
            page = page,
            speed = speedValue,
            ambiguous = ambiguous,
            notes = notes
        )
    }

    /**
     * Fills page, playback and speed from slots when they were not set directly, clamps confidence
     * and removes duplicate notes.
     */
    private fun buildCommand(
        raw: String,
        normalized: String,
        intent: VoiceCommandIntent,
        canonical: String,
        confidence: Float,
        slots: List<CommandSlot>,
        playback: PlaybackDirective?,
        page: VoicePageTarget?,
        speed: Float?,
        ambiguous: List<String>,
        notes: List<String>
    ): VoiceCommand {
        // The Page slot stores an enum name (see extractSlots), so it is mapped back by name, and
        // only for OpenPage intents.
        val finalPage = page ?: if (intent == VoiceCommandIntent.OpenPage) {
            slots.firstOrNull { it.type == CommandSlotType.Page }?.normalized?.let { name ->
                VoicePageTarget.entries.firstOrNull { it.name == name }
            }
        } else page
        val finalPlayback = playback
            ?: slots.firstOrNull { it.type == CommandSlotType.Playback }?.normalized?.let { name ->
                PlaybackDirective.entries.firstOrNull { it.name == name }
            }
        val finalSpeed = speed ?: slots.firstOrNull { it.type == CommandSlotType.Speed }?.floatValue
        return VoiceCommand(
            intent = intent,
            rawText = raw,
            normalizedText = normalized,
            canonicalPhrase = canonical,
            confidence = confidence.coerceIn(if (intent == VoiceCommandIntent.Unknown) 0f else MinimumConfidence, 0.99f),
            slots = slots,
            playback = finalPlayback,
            pageTarget = finalPage,
            speed = finalSpeed,
            ambiguousWith = ambiguous,
            notes = notes.distinct()
        )
    }

    private fun bestPhrase(normalized: String): CommandPhrase? {
        return rankPhrases(normalized).firstOrNull()?.first
    }

    /**
     * Only phrases that appear as substrings count. They are sorted by confidence and then by
     * priority, so ties in score go to the higher-priority phrase.
     */
    private fun rankPhrases(normalized: String): List<Pair<CommandPhrase, Float>> {
        if (normalized.isBlank()) return emptyList()
        return VoiceLexicon.phrases
            .filter { phrase -> normalized.contains(phrase.phrase) }
            .map { phrase -> phrase to phraseConfidence(normalized, phrase) }
            .sortedWith(
                compareByDescending<Pair<CommandPhrase, Float>> { it.second }
                    .thenByDescending { it.first.priority }
            )
    }

    /**
     * Outside an exact match the score is 0.58 + coverage × 0.34 plus capped length and priority
     * boosts. A 4-character phrase with priority 5 in an 8-character sentence gives 0.58 + 0.17 +
     * 0.016 + 0.02 = 0.786, within the 0.20 to 0.95 clamp.
     */
    private fun phraseConfidence(normalized: String, phrase: CommandPhrase): Float {
        if (normalized == phrase.phrase) return 0.97f
        val coverage = phrase.phrase.length.toFloat() / normalized.length.coerceAtLeast(1)
        val priorityBoost = minOf(0.03f, phrase.priority * 0.004f)
        val lengthBoost = minOf(0.05f, phrase.phrase.length * 0.004f)
        return (0.58f + coverage * 0.34f + lengthBoost + priorityBoost).coerceIn(0.20f, 0.95f)
    }

    /**
     * Returns the first contained phrase in lexicon order, not the longest.
     */
    private fun pageMatch(normalized: String): CommandPhrase? {
        return VoiceLexicon.pagePhrases
            .firstOrNull { normalized.contains(it.phrase) }
    }

    /**
     * Short phrases of up to three characters need only 0.50 similarity, longer ones 0.62. The
     * strict comparison keeps the earlier lexicon phrase on equal scores.
     */
    private fun fuzzyMatch(normalized: String): CommandPhrase? {
        if (normalized.length < 2) return null
        var best: CommandPhrase? = null
        var bestScore = 0f
        VoiceLexicon.phrases.forEach { phrase ->
            val score = TextSimilarity.similarity(normalized, phrase.phrase)
            val threshold = if (phrase.phrase.length <= 3) 0.50f else 0.62f
            if (score >= threshold && (best == null || score > bestScore)) {
                best = phrase
                bestScore = score
            }
        }
        return best
    }

    /**
     * The new slot goes to the end of the list, after all other kept slots.
     */
    private fun addOrReplace(slots: List<CommandSlot>, slot: CommandSlot): List<CommandSlot> {
        return slots.filterNot { it.type == slot.type } + slot
    }

    /**
     * Slot start and end are indexes into the normalized text, with the end exclusive.
     */
    private fun extractSlots(raw: String, normalized: String, context: CommandContext): List<CommandSlot> {
        val result = mutableListOf<CommandSlot>()

        val dayKeywords = linkedMapOf(
            "大后天" to "dayAfterAfter",
            "后天" to "dayAfter",
            "明天" to "tomorrow",
            "明日" to "tomorrow",
            "明儿" to "tomorrow",
            "今天" to "today",
            "今日" to "today",
            "今儿" to "today",
            "昨天" to "yesterday",
            "昨日" to "yesterday"
        )
        // The longest keyword wins, so 大后天 beats the 后天 inside it. Equal lengths go to the later
        // position: in 今天和明天, 明天 at index 3 beats 今天 at 0.
        dayKeywords.entries
            .filter { normalized.contains(it.key) }
            .maxWithOrNull(compareBy<Map.Entry<String, String>> { it.key.length }.thenBy { normalized.indexOf(it.key) })
            ?.let {
                // indexOf gives the first occurrence of the chosen keyword, which is used for the
                // slot range.
                val index = normalized.indexOf(it.key)
                result += CommandSlot(CommandSlotType.Day, it.key, it.value, index, index + it.key.length)
            }

        weekdayPattern.find(normalized)?.let { match ->
            val day = when (match.groupValues[2]) {
                "一", "1" -> 1
                "二", "2" -> 2
                "三", "3" -> 3
                "四", "4" -> 4
                "五", "5" -> 5
                "六", "6" -> 6
                else -> 7
            }
            result += CommandSlot(CommandSlotType.Weekday, match.value, day.toString(), match.range.first, match.range.last + 1)
            // A weekday without a prefix, such as 周五, adds no Week slot here, leaving room for the
            // fallback below.
            when (match.groupValues[1]) {
                "上" -> result += CommandSlot(CommandSlotType.Week, match.value, "last", match.range.first, match.range.last + 1)
                "下" -> result += CommandSlot(CommandSlotType.Week, match.value, "next", match.range.first, match.range.last + 1)
                "本", "这" -> result += CommandSlot(CommandSlotType.Week, match.value, "current", match.range.first, match.range.last + 1)
            }
        }
        weekNumberPattern.find(normalized)?.let { match ->
            if (!match.value.contains("下周") && !match.value.contains("上周")) {
                // A numeral that does not convert, or a week outside 1 to 30, adds no slot.
                ChineseNumber.toIntOrNull(match.groupValues[1])?.takeIf { it in 1..30 }?.let { week ->
                    result += CommandSlot(CommandSlotType.Week, match.value, week.toString(), match.range.first, match.range.last + 1)
                }
            }
        }
        // Only when neither earlier step produced a Week slot, so a bare 下周 still yields next.
        if (result.none { it.type == CommandSlotType.Week }) {
            listOf("上周" to "last", "下周" to "next", "本周" to "current", "这周" to "current")
                .firstOrNull { normalized.contains(it.first) }
                ?.let {
                    val index = normalized.indexOf(it.first)
                    result += CommandSlot(CommandSlotType.Week, it.first, it.second, index, index + it.first.length)
                }
        }

        // The three speed forms are tried in order: multiplier, then a number after 语速, then a
        // percentage. The first hit wins.
        var speed = speedNumberPattern.find(normalized)?.groupValues?.get(1)?.toFloatOrNull()
        if (speed == null) {
            speedAfterWordPattern.find(normalized)?.groupValues?.get(1)?.toFloatOrNull()?.let {
                speed = if (it > 3f) it / 100f else it
            }
        }
        if (speed == null) {
            speed = percentSpeedPattern.find(normalized)?.groupValues?.get(1)?.toFloatOrNull()?.div(100f)
        }
        speed?.let {
            // 3倍速 is clamped to 2.00. The slot spans the whole normalized sentence rather than the
            // matched number.
            val clamped = it.coerceIn(0.5f, 2.0f)
            result += CommandSlot(CommandSlotType.Speed, normalized, String.format(Locale.ROOT, "%.2f", clamped), 0, normalized.length)
        }

        // The first course in context order that appears in the text becomes the Course slot.
        context.coursesByLength.firstOrNull { normalized.contains(it) }?.let { course ->
            val index = normalized.indexOf(course)
            result += CommandSlot(CommandSlotType.Course, course, course, index, index + course.length)
        }

        // A free-text query is extracted only when no course was recognized. Search verbs are
        // tried before location questions, and generic words like 课表 are rejected so they do not
        // become queries.
        if (result.none { it.type == CommandSlotType.Course || it.type == CommandSlotType.Query }) {
            searchPattern.find(normalized)?.let { match ->
                val value = match.groupValues[1].trim().removePrefix("一下").trim()
                if (value.isNotBlank() && value !in setOf("课表", "作业", "考试", "简报", "设置")) {
                    result += CommandSlot(CommandSlotType.Query, value, value, match.range.first, match.range.last + 1)
                }
            } ?: wherePattern.find(normalized)?.let { match ->
                val value = match.groupValues[1].trim()
                if (value.isNotBlank()) {
                    result += CommandSlot(CommandSlotType.Query, value, value, match.range.first, match.range.last + 1)
                }
            }
        }

        // The slot value is the page enum name, or empty when the phrase has no page, which
        // buildCommand then cannot map back.
        pageMatch(normalized)?.let { phrase ->
            val page = phrase.page?.name.orEmpty()
            val index = normalized.indexOf(phrase.phrase)
            result += CommandSlot(CommandSlotType.Page, phrase.phrase, page, index, index + phrase.phrase.length)
        }

        VoiceLexicon.playbackPhrases.firstOrNull { normalized.contains(it.phrase) }?.let { phrase ->
            val directive = phrase.playback?.name.orEmpty()
            val index = normalized.indexOf(phrase.phrase)
            result += CommandSlot(CommandSlotType.Playback, phrase.phrase, directive, index, index + phrase.phrase.length)
        }

        // Slots with the same type and value collapse to the first one. A relative week and a week
        // number differ in value, so both are kept.
        return result.distinctBy { it.type to it.normalized }
    }

    /**
     * Scores every catalog entry by the best similarity between the normalized input and any
     * normalized alias or canonical phrase. A small context bonus is added, the sum is clamped to
     * 0 to 1 and the top entries are returned.
     */
    fun suggest(raw: String, context: CommandContext = CommandContext(), limit: Int = 4): List<VoiceCommandSuggestion> {
        val normalized = normalize(raw)
        return VoiceCommandCatalog.getAllEntries().map { entry ->
            val phraseScore = (entry.aliases + entry.canonical)
                .maxOfOrNull { TextSimilarity.similarity(normalized, normalize(it)) }
                ?: 0f
            val contextScore = when {
                // The Navigation bonus applies only on the VoiceSettings page; otherwise Read
                // entries always get 0.03.
                context.currentPage == VoicePageTarget.VoiceSettings && entry.category == CommandCategory.Navigation -> 0.05f
                entry.category == CommandCategory.Read -> 0.03f
                else -> 0f
            }
            VoiceCommandSuggestion(
                phrase = entry.canonical,
                canonical = entry.canonical,
                intent = entry.intent,
                score = (phraseScore + contextScore).coerceIn(0f, 1f),
                description = entry.description
            )
        }.sortedByDescending { it.score }.take(limit)
    }

    /**
     * Matches against the keyword as given, without normalization, and returns the first contained
     * page phrase in lexicon order.
     */
    fun pageFor(keyword: String): VoicePageTarget? = VoiceLexicon.pagePhrases.firstOrNull { keyword.contains(it.phrase) }?.page
}
