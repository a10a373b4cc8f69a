/*
 * Assigns raw course-nature text to one category by substring matching, trying entries in
 * declaration order. The first entry with any matching keyword wins, and text with no match or
 * blank text yields null.
 */
package com.cyrovio.schedule.core.data.academic

/**
 * 课程属性（课程性质），如"必修 / 公选 / 实践 ..."。
 *
 * 教务文案写法不一（"公选"亦常写作"公共选修"/"任选"/"通识"），这里取"包含关键字"宽松匹配，
 * 给每门课归一到一个属性类别。
 *
 * @param label 归一展示名
 * @param keywords 命中任一即归入该类（按枚举声明顺序匹配，先命中者优先）
 */
enum class CourseAttribute(val label: String, val keywords: List<String>) {
    Required("必修", listOf("必修")),
    Public("公选", listOf("公选", "公共选修", "任选", "通识", "通选")),
    Elective("选修", listOf("选修")),
    Practicum("实践", listOf("实践", "实习", "实训", "社会调查")),
    Physical("体育", listOf("体育")),
    Foreign("外语", listOf("外语", "英语", "日语", "德语", "法语", "俄语"));

    companion object {
        /** 由原始文案归一到属性；未识别返回 null。 */
        fun detect(text: String): CourseAttribute? {
            val t = text.trim()
            if (t.isEmpty()) return null
            // Order decides overlaps. For "公共选修", Public matches before Elective's "选修" is tried,
            // so reordering the entries would change results.
            return entries.firstOrNull { attr -> attr.keywords.any { t.contains(it) } }
        }
    }
}
