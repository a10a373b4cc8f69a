/*
 * Builds a fixed table of spoken command phrases in Chinese and English, each tied to an intent
 * and sometimes to a playback directive or page target. The init block fills a private list
 * through add, which turns every alias into its own CommandPhrase. Three lazy views expose that
 * list sorted for lookup, and each view is computed once, on first access.
 */
package com.cyrovio.schedule.core.domain.voice

object VoiceLexicon {
    /**
     * Repeats of the same phrase and intent are dropped, keeping the first one added. The rest are
     * ordered longest first, then by higher priority. So 打开语音设置 (six characters) precedes 语音设置
     * (four). Among four-character phrases, 打开简报 (priority 1+1=2) precedes 打开设置 (0+1=1). Equal
     * keys keep insertion order because the sort is stable.
     */
    val phrases: List<CommandPhrase> by lazy {
        entries
            .distinctBy { it.phrase to it.intent }
            .sortedWith(compareByDescending<CommandPhrase> { it.phrase.length }.thenByDescending { it.priority })
    }

    /**
     * Only entries with a playback directive, longest first. Unlike phrases, this view is not
     * deduplicated and ignores priority, so phrases of equal length stay in the order of the add
     * calls.
     */
    val playbackPhrases: List<CommandPhrase> by lazy {
        entries
            .filter { it.playback != null }
            .sortedByDescending { it.phrase.length }
    }

    /**
     * Same rule as the playback view, applied to entries that carry a page target.
     */
    val pagePhrases: List<CommandPhrase> by lazy {
        entries
            .filter { it.page != null }
            .sortedByDescending { it.phrase.length }
    }

    /**
     * This is initialized before the init block because Kotlin runs initializers in declaration
     * order. The views above must stay lazy: a non-lazy read there would run before this list
     * exists.
     */
    private val entries = ArrayList<CommandPhrase>()

    /**
     * Only the aliases become entries. Canonical is stored on each entry as the group's label and
     * appears as a phrase only when it is repeated among the aliases. The first speed group and
     * the search groups do not repeat it.
     */
    private fun add(
        intent: VoiceCommandIntent,
        canonical: String,
        vararg aliases: String,
        playback: PlaybackDirective? = null,
        page: VoicePageTarget? = null,
        priority: Int = 0
    ) {
        aliases.forEachIndexed { index, alias ->
            entries.add(
                CommandPhrase(
                    intent = intent,
                    canonical = canonical,
                    phrase = alias,
                    playback = playback,
                    page = page,
                    // The first alias of each group ranks slightly above the others
                    priority = priority + if (index == 0) 1 else 0
                )
            )
        }
    }

    /**
     * The order of these calls breaks ties in the two views sorted by length alone. The OpenPage
     * groups pass priority 2 or 1, which lets their first alias outrank equal-length phrases in
     * phrases.
     */
    init {
        add(VoiceCommandIntent.ReadSchedule, "今天有什么课", "今天有什么课", "今天的课", "今天课表", "今日课表", "今天上什么课", "今天的课程", "念一下今天课表", "读一下今天课表", "播报今天", "today schedule", "what classes today", "今天的安排", "今天要上什么")
        add(VoiceCommandIntent.ReadSchedule, "明天有什么课", "明天有什么课", "明天的课", "明天课表", "明日课表", "明天上什么课", "明天的课程", "tomorrow schedule", "what classes tomorrow")
        add(VoiceCommandIntent.ReadSchedule, "本周课表", "本周课表", "这周课表", "这一周课表", "一周课表", "周课表", "本周的课", "这周的课", "weekly schedule", "week schedule")
        add(VoiceCommandIntent.ReadSchedule, "看一下课表", "看一下课表", "看看课表", "念一下课表", "读一下课表", "播报课表", "课表念一下", "读课表", "念课表", "read schedule", "schedule")
        add(VoiceCommandIntent.ReadAssignments, "今天的作业", "今天的作业", "作业有哪些", "还有什么作业", "待办作业", "作业清单", "作业", "assignment", "assignments", "homework", "todo", "ddl", "截止时间", "任务清单")
        add(VoiceCommandIntent.ReadExams, "考试安排", "考试安排", "什么时候考试", "下一场考试", "考试", "考什么", "考试时间", "exam", "exams", "exam schedule")
        add(VoiceCommandIntent.ReadBriefing, "今日简报", "今日简报", "今天简报", "播报简报", "今日概览", "今天怎么样", "给我播报", "晨报", "briefing", "daily brief", "brief me")
        add(VoiceCommandIntent.Playback, "开始朗读", "开始朗读", "播放", "开始播报", "play", "start reading", playback = PlaybackDirective.Play)
        add(VoiceCommandIntent.Playback, "暂停", "暂停", "停一下", "先别读了", "暂停一下", "pause", playback = PlaybackDirective.Pause)
        add(VoiceCommandIntent.Playback, "继续", "继续", "继续读", "接着读", "继续播报", "resume", "continue", playback = PlaybackDirective.Resume)
        add(VoiceCommandIntent.Playback, "下一段", "下一段", "下一个", "跳过这段", "跳过", "next", playback = PlaybackDirective.Next)
        add(VoiceCommandIntent.Playback, "上一段", "上一段", "上一个", "回退", "back", "previous", playback = PlaybackDirective.Previous)
        add(VoiceCommandIntent.Playback, "重复这一段", "重复这一段", "重复", "再读一遍", "重读", "repeat", playback = PlaybackDirective.Repeat)
        add(VoiceCommandIntent.Playback, "停止朗读", "停止朗读", "停止", "别读了", "退出朗读", "stop", playback = PlaybackDirective.Stop)
        add(VoiceCommandIntent.Playback, "静音", "静音", "mute", playback = PlaybackDirective.Mute)
        add(VoiceCommandIntent.Playback, "取消静音", "取消静音", "打开声音", "unmute", playback = PlaybackDirective.Unmute)
        add(VoiceCommandIntent.SetSpeed, "语速调到一点五倍", "语速调到", "语速", "倍速", "set speed", "speed")
        add(VoiceCommandIntent.SetSpeed, "快一点", "快一点", "快点", "加速", "读快点", "快一些", "faster")
        add(VoiceCommandIntent.SetSpeed, "慢一点", "慢一点", "慢点", "减速", "读慢点", "慢一些", "slower")
        add(VoiceCommandIntent.Search, "查一下高等数学", "查一下", "查询", "搜索", "搜一下", "查找", "找一下", "搜索课程", "search", "find")
        add(VoiceCommandIntent.Search, "这门课在哪里", "在哪里", "在哪", "哪个教室", "什么地方", "where is")
        add(VoiceCommandIntent.OpenPage, "打开语音设置", "打开语音设置", "语音设置", "朗读设置", "设置语音", "语音选项", "open voice settings", "voice settings", page = VoicePageTarget.VoiceSettings, priority = 2)
        add(VoiceCommandIntent.OpenPage, "打开命令帮助", "打开命令帮助", "命令帮助", "语音命令帮助", "指令帮助", "command help", page = VoicePageTarget.CommandHelp, priority = 2)
        add(VoiceCommandIntent.OpenPage, "打开简报", "打开简报", "进入简报", "去简报", "看简报", "open briefing", page = VoicePageTarget.Briefing, priority = 1)
        add(VoiceCommandIntent.OpenPage, "打开语音朗读", "打开语音朗读", "语音朗读", "朗读页", "语音首页", "open voice home", page = VoicePageTarget.VoiceHome, priority = 1)
        add(VoiceCommandIntent.OpenPage, "打开课表", "打开课表", "进入课表", "去课表", "打开作业", "去作业", "打开考试", "去考试", "open schedule", "open assignments", "open exams", page = VoicePageTarget.Schedule)
        add(VoiceCommandIntent.OpenPage, "打开设置", "打开设置", "去设置", "进入设置", "open settings", page = VoicePageTarget.Home)
        add(VoiceCommandIntent.Help, "你能做什么", "你能做什么", "怎么用", "使用说明", "帮助", "命令", "help", "what can you do")
        add(VoiceCommandIntent.Help, "查看语音命令", "查看语音命令", "语音指令", "有哪些命令", "voice commands")
    }

}
