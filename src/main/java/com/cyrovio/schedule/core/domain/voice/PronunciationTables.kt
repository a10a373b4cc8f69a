/*
 * Maps written Chinese schedule text to spoken forms: short course names and slang to their full
 * names, Latin acronyms to Chinese words, and units and symbols to how they are read, plus a table
 * of characters with several readings. Each of the first three tables is built through a small
 * factory that fixes the rule's kind, id prefix, priority and whole-word flag, so the entries
 * themselves carry only the written form and the spoken form. The three rule lists are merged once
 * into `rules`, sorted longest first, and every rule lookup scans that sorted list. Polyphones
 * stay in a separate map keyed by character and are never part of `rules`. Every rule query goes
 * through the lazy `rules` property, so the merge and sort run on the first call to any of them.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * Holds fixed data only, so it has no state that changes after start-up apart from the one-time
 * `rules` sort. The spoken forms are plain Chinese strings, while each polyphone reading carries
 * both a toned pinyin form and a numbered-tone form, such as "zhòng" and "zhong4". In the
 * polyphone example strings, `before` holds text that comes ahead of the character and `after`
 * holds text that follows it: "校长" uses before = "校" for 长, and "重修" uses after = "修" for 重.
 */
object PronunciationTables {

    // ── 课程缩写 ──
    val abbreviations: List<PronunciationRule> = listOf(
        abbr("高数", "高等数学"), abbr("高代", "高等代数"), abbr("数分", "数学分析"),
        abbr("线代", "线性代数"), abbr("概率", "概率论"), abbr("概统", "概率论与数理统计"),
        abbr("统计", "统计学"), abbr("大物", "大学物理"), abbr("大英", "大学英语"),
        abbr("四六级", "大学英语四六级考试"), abbr("马原", "马克思主义基本原理"),
        abbr("毛概", "毛泽东思想和中国特色社会主义理论体系概论"),
        abbr("思修", "思想道德与法治"), abbr("史纲", "中国近现代史纲要"),
        abbr("形策", "形势与政策"), abbr("模电", "模拟电子技术"),
        abbr("数电", "数字电子技术"), abbr("计网", "计算机网络"),
        abbr("数构", "数据结构"), abbr("操统", "操作系统"),
        abbr("数据库", "数据库系统原理"), abbr("软工", "软件工程"),
        abbr("编译", "编译原理"), abbr("电路", "电路分析"),
        abbr("复变", "复变函数"), abbr("工图", "工程制图"),
        abbr("材力", "材料力学"), abbr("理力", "理论力学"),
        abbr("流体", "流体力学"), abbr("热工", "热工学"),
        abbr("电机", "电机学"), abbr("电力", "电力系统"),
        abbr("自控", "自动控制原理"), abbr("信号", "信号与系统"),
        abbr("通信", "通信原理"), abbr("微原", "微型计算机原理"),
        abbr("汇编", "汇编语言"), abbr("前端", "前端开发"),
        abbr("后端", "后端开发"), abbr("算法", "算法设计与分析"),
        abbr("安卓", "安卓开发"), abbr("测试", "软件测试"),
        abbr("视听说", "英语视听说"), abbr("考研", "研究生入学考试"),
        abbr("保研", "推荐免试研究生"), abbr("绩点", "平均学分绩点"),
        abbr("早八", "早上八点的课"), abbr("晚课", "晚上的课"),
        abbr("满课", "全天满课"), abbr("公选", "公共选修课"),
        abbr("通识", "通识教育课"), abbr("实践", "实践教学环节"),
        abbr("课设", "课程设计"), abbr("实习", "专业实习")
    )

    // ── 首字母缩写 ──
    val acronyms: List<PronunciationRule> = listOf(
        acronym("GPA", "平均学分绩点"), acronym("CET-4", "大学英语四级考试"),
        acronym("CET-6", "大学英语六级考试"), acronym("CET", "大学英语考试"),
        acronym("PPT", "幻灯片"), acronym("AI", "人工智能"),
        acronym("APP", "应用"), acronym("ID", "证件号"),
        acronym("DDL", "截止时间"), acronym("WiFi", "无线网络"),
        acronym("PDF", "文档"), acronym("QR", "二维码"),
        acronym("USB", "优盘接口"), acronym("OK", "好的"),
        acronym("VS", "对比"), acronym("Q&A", "问答"),
        acronym("AHUT", "安徽工业大学")
    )

    // ── 单位与符号 ──
    val unitsAndSymbols: List<PronunciationRule> = listOf(
        unit("℃", "摄氏度", wholeWord = false), unit("km", "公里"),
        unit("cm", "厘米"), unit("mm", "毫米"), unit("kg", "千克"),
        unit("g", "克"), unit("㎡", "平方米", wholeWord = false),
        unit("m²", "平方米", wholeWord = false), unit("mL", "毫升"),
        unit("L", "升"), unit("h", "小时"), unit("min", "分钟"),
        unit("s", "秒"), unit("GB", "吉字节"), unit("MB", "兆字节"),
        unit("KB", "千字节"),
        symbol("→", "到"), symbol("~", "到"), symbol("&", "和"),
        symbol("+", "加"), symbol("=", "等于"), symbol("×", "乘"),
        symbol("÷", "除以"), symbol("±", "正负"), symbol("°", "度"),
        symbol("#", "号"), symbol("@", "艾特"), symbol("…", "省略"),
        symbol("/", "或")
    )

    // ── 多音字表 ──
    val polyphones: Map<String, PolyphoneEntry> = mapOf(
        "重" to e("重", "zhòng", "zhong4",
            r("chóng", "chong2", after = "修", example = "重修"), r("chóng", "chong2", after = "新", example = "重新"),
            r("chóng", "chong2", after = "复", example = "重复"), r("chóng", "chong2", after = "庆", example = "重庆"),
            r("zhòng", "zhong4", after = "要", example = "重要"), r("zhòng", "zhong4", after = "点", example = "重点"),
            r("zhòng", "zhong4", after = "量", example = "重量")),
        "长" to e("长", "cháng", "chang2",
            r("cháng", "chang2", after = "度", example = "长度"), r("cháng", "chang2", after = "期", example = "长期"),
            r("cháng", "chang2", after = "跑", example = "长跑"), r("zhǎng", "zhang3", before = "校", example = "校长"),
            r("zhǎng", "zhang3", before = "班", example = "班长"), r("zhǎng", "zhang3", before = "成", example = "成长")),
        "行" to e("行", "xíng", "xing2",
            r("xíng", "xing2", after = "为", example = "行为"), r("xíng", "xing2", after = "走", example = "行走"),
            r("háng", "hang2", before = "银", example = "银行"), r("háng", "hang2", after = "业", example = "行业"),
            r("háng", "hang2", after = "列", example = "行列")),
        "还" to e("还", "hái", "hai2",
            r("hái", "hai2", after = "有", example = "还有"), r("hái", "hai2", after = "是", example = "还是"),
            r("huán", "huan2", after = "书", example = "还书"), r("huán", "huan2", before = "归", example = "归还")),
        "数" to e("数", "shù", "shu4",
            r("shù", "shu4", after = "学", example = "数学"), r("shù", "shu4", after = "据", example = "数据"),
            r("shù", "shu4", after = "量", example = "数量"), r("shǔ", "shu3", after = "一", example = "数一数"),
            r("shǔ", "shu3", after = "不", example = "数不清")),
        "调" to e("调", "diào", "diao4",
            r("tiáo", "tiao2", after = "整", example = "调整"), r("tiáo", "tiao2", after = "节", example = "调节"),
            r("diào", "diao4", after = "课", example = "调课"), r("diào", "diao4", after = "查", example = "调查")),
        "差" to e("差", "chā", "cha1",
            r("chà", "cha4", after = "不", example = "差不多"), r("chā", "cha1", after = "别", example = "差别"),
            r("chā", "cha1", after = "距", example = "差距"), r("chāi", "chai1", before = "出", example = "出差")),
        "着" to e("着", "zhe", "zhe5",
            r("zháo", "zhao2", after = "急", example = "着急"), r("zháo", "zhao2", after = "火", example = "着火"),
            r("zhe", "zhe5", before = "看", example = "看着"), r("zhuó", "zhuo2", after = "陆", example = "着陆")),
        "得" to e("得", "dé", "de2",
            r("dé", "de2", after = "到", example = "得到"), r("dé", "de2", after = "分", example = "得分"),
            r("de", "de5", before = "跑", example = "跑得快"), r("děi", "dei3", after = "走", example = "得走")),
        "地" to e("地", "dì", "di4",
            r("dì", "di4", after = "方", example = "地方"), r("dì", "di4", after = "点", example = "地点"),
            r("de", "de5", before = "慢", example = "慢慢地"), r("de", "de5", before = "认真", example = "认真地")),
        "和" to e("和", "hé", "he2",
            r("hé", "he2", after = "平", example = "和平"), r("hé", "he2", after = "谐", example = "和谐"),
            r("huò", "huo4", after = "面", example = "和面"), r("hè", "he4", before = "附", example = "附和")),
        "乐" to e("乐", "lè", "le4",
            r("lè", "le4", before = "快", example = "快乐"), r("lè", "le4", before = "娱", example = "娱乐"),
            r("yuè", "yue4", before = "音", example = "音乐"), r("yuè", "yue4", after = "器", example = "乐器")),
        "藏" to e("藏", "cáng", "cang2",
            r("cáng", "cang2", after = "书", example = "藏书"), r("cáng", "cang2", before = "收", example = "收藏"),
            r("zàng", "zang4", after = "族", example = "藏族"), r("zàng", "zang4", before = "西", example = "西藏")),
        "单" to e("单", "dān", "dan1",
            r("dān", "dan1", after = "元", example = "单元"), r("dān", "dan1", after = "双", example = "单双周"),
            r("shàn", "shan4", before = "姓", example = "姓单")),
        "都" to e("都", "dōu", "dou1",
            r("dōu", "dou1", after = "是", example = "都是"), r("dōu", "dou1", after = "要", example = "都要"),
            r("dū", "du1", before = "首", example = "首都"), r("dū", "du1", before = "成", example = "成都")),
        "便" to e("便", "biàn", "bian4",
            r("biàn", "bian4", after = "利", example = "便利"), r("biàn", "bian4", after = "于", example = "便于"),
            r("pián", "pian2", after = "宜", example = "便宜")),
        "干" to e("干", "gān", "gan1",
            r("gàn", "gan4", after = "部", example = "干部"), r("gàn", "gan4", after = "活", example = "干活"),
            r("gān", "gan1", after = "净", example = "干净"), r("gān", "gan1", after = "扰", example = "干扰")),
        "更" to e("更", "gèng", "geng4",
            r("gèng", "geng4", after = "加", example = "更加"), r("gèng", "geng4", after = "好", example = "更好"),
            r("gēng", "geng1", after = "换", example = "更换"), r("gēng", "geng1", after = "新", example = "更新")),
        "划" to e("划", "huà", "hua4",
            r("huà", "hua4", before = "计", example = "计划"), r("huà", "hua4", before = "规", example = "规划"),
            r("huá", "hua2", after = "船", example = "划船")),
        "假" to e("假", "jiǎ", "jia3",
            r("jià", "jia4", after = "期", example = "假期"), r("jià", "jia4", before = "放", example = "放假"),
            r("jiǎ", "jia3", after = "设", example = "假设"), r("jiǎ", "jia3", after = "如", example = "假如")),
        "教" to e("教", "jiào", "jiao4",
            r("jiào", "jiao4", after = "师", example = "教师"), r("jiào", "jiao4", after = "室", example = "教室"),
            r("jiào", "jiao4", after = "学", example = "教学"), r("jiāo", "jiao1", after = "书", example = "教书")),
        "结" to e("结", "jié", "jie2",
            r("jié", "jie2", after = "果", example = "结果"), r("jié", "jie2", after = "束", example = "结束"),
            r("jiē", "jie1", after = "实", example = "结实")),
        "解" to e("解", "jiě", "jie3",
            r("jiě", "jie3", after = "决", example = "解决"), r("jiě", "jie3", after = "答", example = "解答"),
            r("jiè", "jie4", before = "押", example = "押解"), r("xiè", "xie4", before = "姓", example = "姓解")),
        "看" to e("看", "kàn", "kan4",
            r("kàn", "kan4", after = "书", example = "看书"), r("kàn", "kan4", after = "见", example = "看见"),
            r("kān", "kan1", after = "门", example = "看门"), r("kān", "kan1", after = "守", example = "看守")),
        "空" to e("空", "kōng", "kong1",
            r("kōng", "kong1", after = "气", example = "空气"), r("kōng", "kong1", after = "间", example = "空间"),
            r("kòng", "kong4", after = "白", example = "空白"), r("kòng", "kong4", before = "有", example = "有空")),
        "量" to e("量", "liàng", "liang4",
            r("liàng", "liang4", before = "力", example = "力量"), r("liàng", "liang4", before = "数", example = "数量"),
            r("liàng", "liang4", before = "重", example = "重量"), r("liáng", "liang2", before = "测", example = "测量")),
        "为" to e("为", "wéi", "wei2",
            r("wèi", "wei4", after = "了", example = "为了"), r("wèi", "wei4", after = "什", example = "为什么"),
            r("wéi", "wei2", before = "作", example = "作为"), r("wéi", "wei2", before = "成", example = "成为")),
        "兴" to e("兴", "xīng", "xing1",
            r("xīng", "xing1", after = "奋", example = "兴奋"), r("xīng", "xing1", after = "起", example = "兴起"),
            r("xìng", "xing4", before = "高", example = "高兴"), r("xìng", "xing4", after = "趣", example = "兴趣")),
        "应" to e("应", "yīng", "ying1",
            r("yīng", "ying1", after = "该", example = "应该"), r("yīng", "ying1", after = "当", example = "应当"),
            r("yìng", "ying4", after = "用", example = "应用"), r("yìng", "ying4", before = "响", example = "响应")),
        "载" to e("载", "zài", "zai4",
            r("zài", "zai4", before = "下", example = "下载"), r("zài", "zai4", before = "加", example = "加载"),
            r("zǎi", "zai3", before = "记", example = "记载")),
        "转" to e("转", "zhuǎn", "zhuan3",
            r("zhuǎn", "zhuan3", after = "身", example = "转身"), r("zhuǎn", "zhuan3", after = "换", example = "转换"),
            r("zhuàn", "zhuan4", after = "动", example = "转动"), r("zhuàn", "zhuan4", after = "圈", example = "转圈")),
        "间" to e("间", "jiān", "jian1",
            r("jiàn", "jian4", after = "隔", example = "间隔"), r("jiàn", "jian4", after = "接", example = "间接"),
            r("jiān", "jian1", before = "时", example = "时间"), r("jiān", "jian1", before = "房", example = "房间")),
        "强" to e("强", "qiáng", "qiang2",
            r("qiáng", "qiang2", after = "大", example = "强大"), r("qiǎng", "qiang3", after = "迫", example = "强迫"),
            r("qiǎng", "qiang3", before = "勉", example = "勉强"), r("jiàng", "jiang4", before = "倔", example = "倔强")),
        "处" to e("处", "chǔ", "chu3",
            r("chǔ", "chu3", after = "理", example = "处理"), r("chǔ", "chu3", after = "于", example = "处于"),
            r("chù", "chu4", before = "到", example = "到处"), r("chù", "chu4", before = "教务", example = "教务处")),
        "传" to e("传", "chuán", "chuan2",
            r("chuán", "chuan2", after = "播", example = "传播"), r("chuán", "chuan2", before = "上", example = "上传"),
            r("zhuàn", "zhuan4", before = "自", example = "自传"), r("zhuàn", "zhuan4", after = "记", example = "传记")),
        "分" to e("分", "fēn", "fen1",
            r("fēn", "fen1", after = "数", example = "分数"), r("fēn", "fen1", after = "钟", example = "分钟"),
            r("fèn", "fen4", after = "量", example = "分量"), r("fèn", "fen4", before = "成", example = "成分")),
        "好" to e("好", "hǎo", "hao3", r("hǎo", "hao3", after = "像", example = "好像"),
            r("hào", "hao4", after = "奇", example = "好奇"), r("hào", "hao4", before = "爱", example = "爱好")),
        "会" to e("会", "huì", "hui4", r("huì", "hui4", after = "议", example = "会议"),
            r("huì", "hui4", after = "学", example = "学会"), r("kuài", "kuai4", after = "计", example = "会计")),
        "少" to e("少", "shǎo", "shao3", r("shǎo", "shao3", after = "数", example = "少数"),
            r("shǎo", "shao3", after = "量", example = "少量"), r("shào", "shao4", after = "年", example = "少年")),
        "系" to e("系", "xì", "xi4", r("xì", "xi4", after = "统", example = "系统"),
            r("xì", "xi4", after = "列", example = "系列"), r("jì", "ji4", after = "鞋", example = "系鞋带")),
        "校" to e("校", "xiào", "xiao4", r("xiào", "xiao4", after = "园", example = "校园"),
            r("xiào", "xiao4", after = "长", example = "校长"), r("jiào", "jiao4", after = "对", example = "校对"))
    )

    // ── 派生：按 surface 长度降序、优先级降序、id 升序排序（最长优先）──
    val rules: List<PronunciationRule> by lazy {
        (abbreviations + acronyms + unitsAndSymbols)
            .sortedWith(compareByDescending<PronunciationRule> { it.surface.length }
                .thenByDescending { it.priority }
                .thenBy { it.id })
    }

    // ── DSL helpers ──
    private fun abbr(s: String, sp: String) = PronunciationRule(
        "abbr.$s", s, sp, PronunciationKind.CourseAbbreviation, priority = 300)
    /**
     * Acronyms match inside longer text (wholeWord = false) and rank just below course
     * abbreviations (280 vs 300). The "acronym." id prefix keeps ids distinct from other kinds, so
     * "acronym.ID" and a unit id never collide.
     */
    private fun acronym(s: String, sp: String) = PronunciationRule(
        "acronym.$s", s, sp, PronunciationKind.Acronym, priority = 280, wholeWord = false)
    /**
     * Units get priority 220, the lowest of the four factories, so a unit sorts after a symbol,
     * acronym or course abbreviation of the same length. `wholeWord` defaults to true, which flags
     * one-letter surfaces such as "g", "h", "s" and "L" as whole words. Without the flag they
     * could fire inside ordinary Latin words. Only "℃", "㎡" and "m²" pass false, since they are
     * symbol characters rather than letters. The "unit." id prefix keeps, say, "unit.s" apart from
     * any other kind's id.
     */
    private fun unit(s: String, sp: String, wholeWord: Boolean = true) = PronunciationRule(
        "unit.$s", s, sp, PronunciationKind.Unit, priority = 220, wholeWord = wholeWord)
    /**
     * Every symbol surface here is one character long, so symbols tie on length with the
     * one-letter units. Their priority of 240 then places them ahead of those units in `rules`,
     * and ties between two symbols fall to the id order. They are always flagged `wholeWord =
     * false`, because characters such as "/" or "→" sit directly against digits and words, as in
     * "8:00→9:40".
     */
    private fun symbol(s: String, sp: String) = PronunciationRule(
        "symbol.$s", s, sp, PronunciationKind.Symbol, priority = 240, wholeWord = false)
    /**
     * The reading's priority is the total length of its context strings, so a reading with more
     * context outranks one with less. For example, r("chù", "chu4", before = "教务") gets 2 + 0 = 2,
     * while r("chù", "chu4", before = "到") gets 1, and a reading with neither context would get 0.
     * `example` defaults to an empty string and is only carried along with the reading; nothing in
     * this object reads it.
     */
    private fun r(p: String, ssml: String, before: String? = null, after: String? = null,
        example: String = "") = PolyphoneReading(p, ssml, before, after,
        priority = (before?.length ?: 0) + (after?.length ?: 0), example = example)
    /**
     * The parameters are given as char, default pinyin, default SSML form, then the readings, but
     * the constructor receives them as char, reading list, then the two defaults, so the order is
     * swapped here on purpose. The readings become a list in the order they are written in the
     * table, for example the seven context readings of "重". The default pinyin and SSML pair is
     * the entry's own reading apart from any context.
     */
    private fun e(char: String, defaultPinyin: String, defaultSsml: String,
        vararg readings: PolyphoneReading) = PolyphoneEntry(char,
        readings.toList(), defaultPinyin, defaultSsml)

    /**
     * This is a linear scan over the sorted `rules`, so the first call also triggers the lazy
     * merge and sort. Ids are the kind prefix plus the surface, for example "acronym.CET-4" or
     * "unit.km", and the comparison is case-sensitive. It returns null when no id matches, and
     * polyphone entries can never be found this way.
     */
    fun ruleById(id: String): PronunciationRule? = rules.firstOrNull { it.id == id }
    /**
     * The whole surface must match, ignoring case, so "cet-4" finds the CET-4 rule but "CET-4成绩"
     * returns null, because no substring search happens here. If two surfaces differ only by case,
     * the one earlier in the sorted order wins. Both have the same length, so the higher priority
     * decides, and then the smaller id.
     */
    fun ruleFor(surface: String): PronunciationRule? = rules.firstOrNull { it.surface.equals(surface, true) }
    /**
     * A new list is returned, filtered from `rules`, so it keeps the longest-first, priority, id
     * order. For example, ofKind(PronunciationKind.Acronym) lists "CET-4" and "CET-6" before
     * "CET". A kind with no rules gives an empty list.
     */
    fun ofKind(kind: PronunciationKind): List<PronunciationRule> = rules.filter { it.kind == kind }
    /**
     * This is an exact map lookup keyed by the character as a string. It returns null for any
     * character missing from the table, and also for input longer than one character such as "重修",
     * since every key is a single character.
     */
    fun polyphoneFor(char: String): PolyphoneEntry? = polyphones[char]
    /**
     * The total counts the replacement rules plus the polyphone entries, not their individual
     * readings, so "重" adds 1 even though it has seven readings. Reading this value forces the
     * lazy `rules` sort.
     */
    val size: Int get() = rules.size + polyphones.size
}
