/*
 * Holds a fixed, in-memory table of voice command help entries and answers lookups over it. Every
 * query reads the same private list, so results keep its declaration order: grouped by category
 * for the help screen, filtered by category or intent, or matched against a typed keyword. The
 * self-check feeds each canonical phrase back through the parser and reports phrases whose parsed
 * intent differs from the declared one. Nothing is changed after initialization, so calls can come
 * in any order.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 静态命令清单,按 [CommandCategory] 分组。
 *
 * [verifySelfParse] 会逐条跑 [VoiceCommandParser],找出解析意图与清单声明不一致的命令。
 */
object VoiceCommandCatalog {

    /**
     * Positional shorthand for building a CommandHelpEntry. Slots and response have defaults, so
     * playback, navigation and help entries can leave them out, while read, speed and search
     * entries pass slot names.
     */
    private fun entry(
        category: CommandCategory,
        canonical: String,
        aliases: List<String>,
        description: String,
        example: String,
        intent: VoiceCommandIntent,
        slots: List<String> = emptyList(),
        response: String = "",
    ) = CommandHelpEntry(category, canonical, aliases, description, example, intent, slots, response)

    /**
     * Declaration order matters here: each query filters this list without sorting, so it sets the
     * order of entries inside every section, search result and intent lookup.
     */
    private val allEntries: List<CommandHelpEntry> = listOf(
        // --- 朗读内容 ---
        entry(CommandCategory.Read, "今天有什么课", listOf("今天的课", "今天课表", "念一下今天课表", "today schedule"),
            "朗读今天的全部课程，按上课时间排序", "今天有什么课", VoiceCommandIntent.ReadSchedule, listOf("日期"),
            response = "今天有 3 门课，第一门是高等数学。"),
        entry(CommandCategory.Read, "明天有什么课", listOf("明天的课", "明天课表", "tomorrow schedule"),
            "朗读明天的课程；没有课时会明确说「没有课」", "明天有什么课", VoiceCommandIntent.ReadSchedule, listOf("日期")),
        entry(CommandCategory.Read, "本周课表", listOf("这周课表", "一周课表", "周课表"),
            "按周汇总朗读，适合周日晚上做一周规划", "本周课表", VoiceCommandIntent.ReadSchedule, listOf("周次")),
        entry(CommandCategory.Read, "今天的作业", listOf("作业", "作业清单", "待办作业", "ddl", "homework"),
            "朗读未完成作业，逾期项排在最前面", "今天的作业", VoiceCommandIntent.ReadAssignments, listOf("状态")),
        entry(CommandCategory.Read, "考试安排", listOf("考试", "什么时候考试", "下一场考试", "考什么"),
            "朗读考试时间、地点与座位号，并提醒带证件", "考试安排", VoiceCommandIntent.ReadExams, listOf("日期")),
        entry(CommandCategory.Read, "今日简报", listOf("简报", "今日概览", "给我播报", "briefing"),
            "把课程、作业截止、考试压缩成一段 60 秒简报", "今日简报", VoiceCommandIntent.ReadBriefing, listOf("日期"),
            response = "今天有 2 门课，1 项作业今天截止。"),
        // --- 播放控制 ---
        entry(CommandCategory.Playback, "开始朗读", listOf("播放", "开始播报", "play"),
            "从头开始朗读当前稿", "开始朗读", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "暂停", listOf("停一下", "先别读了", "pause"),
            "暂停在当前句子，保留进度", "暂停", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "继续", listOf("继续读", "接着读", "resume"),
            "从暂停处继续", "继续", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "下一段", listOf("下一个", "跳过", "next"),
            "跳到下一句；被跳过的句子不计入完成字数", "下一段", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "上一段", listOf("上一个", "回退", "previous"),
            "回到上一句重听", "上一段", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "重复这一段", listOf("重复", "再读一遍", "repeat"),
            "重读当前句，不改变队列位置", "重复这一段", VoiceCommandIntent.Playback),
        entry(CommandCategory.Playback, "停止朗读", listOf("停止", "别读了", "stop"),
            "清空队列并退出朗读", "停止朗读", VoiceCommandIntent.Playback),
        // --- 语速 ---
        entry(CommandCategory.Speed, "语速调到一点五倍", listOf("语速调到 1.5", "1.5 倍速", "set speed 1.5"),
            "把语速设为 1.5 倍（范围 0.5–2.0）", "语速调到 1.5 倍", VoiceCommandIntent.SetSpeed, listOf("语速")),
        entry(CommandCategory.Speed, "快一点", listOf("快点", "加速", "读快点", "faster"),
            "在当前语速上 +0.25 倍", "快一点", VoiceCommandIntent.SetSpeed, listOf("语速")),
        entry(CommandCategory.Speed, "慢一点", listOf("慢点", "减速", "读慢点", "slower"),
            "在当前语速上 -0.25 倍", "慢一点", VoiceCommandIntent.SetSpeed, listOf("语速")),
        // --- 搜索 ---
        entry(CommandCategory.Search, "查一下高等数学", listOf("搜索高等数学", "高等数学在哪", "find 高等数学"),
            "按课程名查找上课时间与地点", "查一下高等数学", VoiceCommandIntent.Search, listOf("课程")),
        entry(CommandCategory.Search, "这门课在哪里", listOf("在哪", "哪个教室", "什么地方"),
            "顺着上一句的课程查地点", "高等数学在哪里", VoiceCommandIntent.Search, listOf("课程", "地点")),
        entry(CommandCategory.Search, "查找明德楼", listOf("搜索明德楼", "找一下明德楼"),
            "按地点反查课程", "查找明德楼", VoiceCommandIntent.Search, listOf("关键词")),
        // --- 导航 ---
        entry(CommandCategory.Navigation, "打开语音朗读", listOf("语音朗读", "朗读页", "语音首页"),
            "打开朗读预览页", "打开语音朗读", VoiceCommandIntent.OpenPage),
        entry(CommandCategory.Navigation, "打开语音设置", listOf("语音设置", "朗读设置", "语音选项"),
            "打开语速、音色、播报时机设置", "打开语音设置", VoiceCommandIntent.OpenPage),
        entry(CommandCategory.Navigation, "打开简报", listOf("进入简报", "看简报", "去简报"),
            "打开今日/明日简报卡", "打开简报", VoiceCommandIntent.OpenPage),
        entry(CommandCategory.Navigation, "打开命令帮助", listOf("命令帮助", "语音命令帮助", "command help"),
            "打开这张命令表", "打开命令帮助", VoiceCommandIntent.OpenPage),
        // --- 帮助 ---
        entry(CommandCategory.Help, "你能做什么", listOf("怎么用", "使用说明", "帮助", "help"),
            "说明语音能读什么、怎么控制", "你能做什么", VoiceCommandIntent.Help),
        entry(CommandCategory.Help, "查看语音命令", listOf("语音指令", "有哪些命令", "voice commands"),
            "列出全部可用说法", "查看语音命令", VoiceCommandIntent.Help),
    )

    /**
     * Returns the backing list itself rather than a filtered copy.
     */
    fun getAllEntries(): List<CommandHelpEntry> = allEntries

    /**
     * Walks CommandCategory.entries in enum order, so section order follows the enum rather than
     * this list. A category with no entries yields null and is dropped by mapNotNull, and the
     * section title and description come from the category.
     */
    fun sections(): List<CommandHelpSection> = CommandCategory.entries.mapNotNull { category ->
        val entries = allEntries.filter { it.category == category }
        if (entries.isEmpty()) null
        else CommandHelpSection(category, category.title, category.description, entries)
    }

    /**
     * Unlike sections, an empty category gives an empty list here instead of being skipped.
     */
    fun entriesFor(category: CommandCategory): List<CommandHelpEntry> =
        allEntries.filter { it.category == category }

    fun search(keyword: String): List<CommandHelpEntry> {
        // Trimming first means that " 1.5 " is searched as "1.5", which matches the speed entry
        // whose example is "语速调到 1.5 倍".
        val trimmed = keyword.trim()
        // A blank or whitespace-only keyword returns the whole list, not an empty result.
        if (trimmed.isEmpty()) return allEntries
        // An entry matches if any of its phrases, its description or its example contains the
        // keyword as a substring, ignoring case, so partial words and mixed-case English input
        // also match.
        return allEntries.filter { entry ->
            entry.phrases.any { it.contains(trimmed, ignoreCase = true) } ||
                entry.description.contains(trimmed, ignoreCase = true) ||
                entry.example.contains(trimmed, ignoreCase = true)
        }
    }

    /**
     * Several entries can share one intent; Playback, for instance, returns all seven
     * playback-control commands.
     */
    fun forIntent(intent: VoiceCommandIntent): List<CommandHelpEntry> =
        allEntries.filter { it.intent == intent }

    /**
     * 自解析校验:每条清单命令必须被 [VoiceCommandParser] 解析为声明的意图。
     * 返回解析意图不符的原句。
     */
    fun verifySelfParse(): List<String> = allEntries.filter { entry ->
        VoiceCommandParser.parse(entry.canonical).single().intent != entry.intent
    }.map { it.canonical }
}
