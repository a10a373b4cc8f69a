package com.cyrovio.schedule.core.data.importing

import kotlin.text.Regex

/** 把纯文本课表解析成草稿；空行分隔的每一块单独处理。 */
object PlainTextSchedule {

    fun parse(
        text: String,
        source: ImportSource,
        base: ImportBaseConfig,
        strict: Boolean,
    ): ImportDraft {
        val normalized = ImportText.prepare(text)
        if (normalized.isBlank()) {
            throw IllegalStateException("纯文本内容为空，未采用未完成的课程数据")
        }

        val parser = PlainTextParser(base.totalWeeks, strict)
        for (block in normalized.split(Regex("\\n\\s*\\n"))) {
            for (line in block.lines()) parser.appendLine(line)
            parser.finishBlock()
        }

        if (parser.courses.isEmpty()) {
            throw IllegalStateException(
                "没有从纯文本里识别出任何课程（每门课至少要有课程名，时间/地点/教师可以另起一行），未采用未完成的课程数据",
            )
        }
        return ImportFieldParser.draft(parser.courses, source, base)
    }
}
