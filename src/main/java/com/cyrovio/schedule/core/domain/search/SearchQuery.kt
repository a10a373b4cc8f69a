/*
 * Turns a raw search string into a list of clauses in one left-to-right scan. parse splits the
 * input on unquoted whitespace and turns a leading '-' into a negation flag. It then hands each
 * token to addToken, which turns `key:value` into a field-scoped text, week or type clause, or
 * keeps it as plain text. Problems go into issues instead of being thrown. The derived properties
 * re-filter clauses on every access, so nothing is cached.
 */
package com.cyrovio.schedule.core.domain.search

/**
 * 解析后的查询：短语保持整体、`-`前缀取反、`field:值`定位字段。
 * 解析不抛异常，无法识别的字段值降级为普通文本并记录提示。
 */
class SearchQuery private constructor(
    val raw: String,
    val clauses: List<SearchClause>,
    val issues: List<String>
) {
    val isEmpty: Boolean get() = clauses.isEmpty()
    val positive: List<SearchClause> get() = clauses.filter { !it.negated }
    val negative: List<SearchClause> get() = clauses.filter { it.negated }
    val textClauses: List<SearchClause.Text> get() = clauses.filterIsInstance<SearchClause.Text>()
    /** 存在有效（非取反）文本子句 */
    val hasText: Boolean get() = textClauses.any { !it.negated }
    val helpText: String get() = HELP_TEXT

    companion object {
        private val FIELD_ALIASES = mapOf(
            "name" to SearchField.NAME, "名称" to SearchField.NAME, "课程" to SearchField.NAME,
            "teacher" to SearchField.TEACHER, "老师" to SearchField.TEACHER, "教师" to SearchField.TEACHER,
            "room" to SearchField.ROOM, "教室" to SearchField.ROOM,
            "note" to SearchField.NOTE, "备注" to SearchField.NOTE
        )
        private val WEEK_KEYS = setOf("week", "周", "周次")
        private val TYPE_KEYS = setOf("type", "类型")

        fun parse(input: String): SearchQuery {
            val clauses = mutableListOf<SearchClause>()
            val issues = mutableListOf<String>()
            val n = input.length
            var i = 0
            while (i < n) {
                while (i < n && input[i].isWhitespace()) i++
                if (i >= n) break
                var negated = false
                // A '-' negates only when a non-space char follows it directly. A bare "-" is read
                // as its own token, which addToken drops because it yields no search tokens.
                if (input[i] == '-' && i + 1 < n && !input[i + 1].isWhitespace()) { negated = true; i++ }
                val token = StringBuilder()
                var inQuote = false
                var quoted = false
                while (i < n) {
                    val c = input[i]
                    when {
                        // Quotes are toggled and removed, never kept, and may sit mid-token:
                        // `name:"高等 数学"` gives the token `name:高等 数学` with quoted=true. A quote
                        // with no closing partner runs to the end of the input.
                        c == '"' -> { inQuote = !inQuote; quoted = true; i++ }
                        !inQuote && c.isWhitespace() -> break
                        else -> { token.append(c); i++ }
                    }
                }
                val text = token.toString()
                // Unquoted whitespace was already skipped, so a blank token here can only come
                // from quotes such as `""` or `" "`.
                if (text.isBlank()) {
                    if (quoted) issues.add("空短语已忽略")
                    continue
                }
                addToken(text, quoted, negated, clauses, issues)
            }
            return SearchQuery(input, clauses, issues)
        }

        private fun addToken(
            token: String,
            quoted: Boolean,
            negated: Boolean,
            clauses: MutableList<SearchClause>,
            issues: MutableList<String>
        ) {
            // Drops unquoted tokens that hold no CJK char and no ASCII letter or digit after
            // normalization, e.g. "!!!", with no issue recorded. Quoted tokens are always kept.
            if (SearchTokenizer.tokens(token).isEmpty() && !quoted) return
            val colon = token.indexOf(':')
            // colon > 0 makes a leading ':' plain text. Only the first colon splits the token, so
            // the value may itself contain colons.
            if (colon > 0) {
                // The key is trimmed and lowercased so "Name:" matches. The value is kept
                // untrimmed.
                val key = token.substring(0, colon).trim().lowercase()
                val value = token.substring(colon + 1)
                val field = FIELD_ALIASES[key]
                when {
                    field != null -> {
                        // A known field with a blank value, e.g. "teacher:", records an issue and
                        // adds no clause.
                        if (value.isBlank()) issues.add("字段 $key 缺少内容")
                        else clauses.add(SearchClause.Text(value, field, negated, quoted))
                        return
                    }
                    key in WEEK_KEYS -> {
                        val week = value.toIntOrNull()
                        // "week:6" gives Week(6). "week:0" or "week:x" record an issue and keep
                        // the whole token "week:0" as unscoped text.
                        if (week != null && week in 1..60) clauses.add(SearchClause.Week(week, negated))
                        else {
                            issues.add("周次需为 1-60 的整数")
                            clauses.add(SearchClause.Text(token, null, negated, quoted)) // 降级为普通文本
                        }
                        return
                    }
                    key in TYPE_KEYS -> {
                        val type = SearchDocType.fromRaw(value)
                        if (type != null) clauses.add(SearchClause.Type(type, negated))
                        else {
                            issues.add("类型需为 course/event/exam/room")
                            clauses.add(SearchClause.Text(token, null, negated, quoted))
                        }
                        return
                    }
                }
            }
            // Unknown keys such as "foo:bar" stay as plain text, including the key, and no issue
            // is recorded.
            clauses.add(SearchClause.Text(token, null, negated, quoted))
        }

        const val HELP_TEXT =
            "搜索语法：空格分词 · \"短语\" · -排除词\n" +
                "字段：name:高数 teacher:张 room:A101 note:教材\n" +
                "筛选：week:6 · type:course|event|exam|room\n" +
                "排除：-考试 · -teacher:张 · -type:exam"
    }
}
