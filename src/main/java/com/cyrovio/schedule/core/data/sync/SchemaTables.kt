/*
 * Holds named tables whose rows map column names to string values. Each edit method builds new
 * rows and passes them to withTable, which copies the outer map and every row, so the receiver is
 * never modified. of orders tables by sorted name, while withTable adds a new name after the
 * existing ones.
 */
package com.cyrovio.schedule.core.data.sync

/**
 * 表矩阵：表名 -> 行（Map<列名, 列值>）。
 *
 * 约定：
 * - 值一律字符串化持有
 * - [of] 构造时按表名字典序排列各表
 */
class SchemaTables private constructor(
    private val data: Map<String, List<Map<String, String>>>
) {

    fun names(): Set<String> = data.keys

    /**
     * An unknown name gives an empty list, so the column helpers below turn a missing table into
     * an empty one through withTable.
     */
    fun table(name: String): List<Map<String, String>> = data[name].orEmpty()

    fun countOf(name: String): Int = table(name).size

    /**
     * Sums rows across all tables; tables of 3 and 2 rows give 5.
     */
    fun rowCount(): Int = data.values.sumOf { it.size }

    fun withTable(name: String, rows: List<Map<String, String>>): SchemaTables {
        // The copy keeps insertion order, so a replaced name keeps its position.
        val next = LinkedHashMap(data)
        next[name] = rows.map { LinkedHashMap(it) }   // 深一层拷贝
        return SchemaTables(next)
    }

    /**
     * 给某表的每一行补默认列。
     * 行没有该列时采用 default 填充；有则保留原值。
     */
    fun withColumn(name: String, column: String, defaultValue: String): SchemaTables {
        val nextRows = table(name).map { row ->
            val newRow = LinkedHashMap(row)
            // An existing value is kept even when it differs from defaultValue.
            if (column !in newRow) newRow[column] = defaultValue
            newRow
        }
        return withTable(name, nextRows)
    }

    /** 删除某表所有行的某列。 */
    fun droppingColumn(name: String, column: String): SchemaTables {
        val nextRows = table(name).map { row ->
            row.filterKeys { it != column }.toMap(LinkedHashMap())
        }
        return withTable(name, nextRows)
    }

    /** 重命名列。 */
    fun renamingColumn(name: String, from: String, to: String): SchemaTables {
        // The pair is renamed in place, so column order is kept; for the row {a=1, b=2}, renaming
        // a to b gives {b=2}, because the later pair overwrites the earlier one.
        val nextRows = table(name).map { row ->
            row.map { (k, v) ->
                if (k == from) to to v else k to v
            }.toMap(LinkedHashMap())
        }
        return withTable(name, nextRows)
    }

    /** 按行转换：transform 接收原行，返回新行。 */
    fun transforming(name: String, transform: (Map<String, String>) -> Map<String, String>): SchemaTables {
        // withTable copies each result, so transform may return its input row unchanged.
        return withTable(name, table(name).map(transform))
    }

    /** 深拷贝为普通 Map，保持表的现有顺序。 */
    fun toMap(): Map<String, List<Map<String, String>>> =
        LinkedHashMap<String, List<Map<String, String>>>(data.size).also { out ->
            for ((name, rows) in data) {
                out[name] = rows.map { LinkedHashMap(it) }
            }
        }

    /** 完全深拷贝。 */
    fun copy(): SchemaTables = SchemaTables(
        LinkedHashMap<String, List<Map<String, String>>>(data.size).also { out ->
            for ((name, rows) in data) {
                out[name] = rows.map { LinkedHashMap(it) }
            }
        }
    )

    /**
     * Row order within a table counts, but table order does not, since map equality ignores order.
     */
    override fun equals(other: Any?): Boolean = other is SchemaTables && other.data == data
    override fun hashCode(): Int = data.hashCode()

    /**
     * Only row counts are printed, for example SchemaTables{course=3, exam=0}.
     */
    override fun toString(): String = data.entries.joinToString(prefix = "SchemaTables{", postfix = "}") { (n, r) ->
        "$n=${r.size}"
    }

    companion object {
        fun of(source: Map<String, List<Map<String, String>>>): SchemaTables {
            return SchemaTables(
                LinkedHashMap<String, List<Map<String, String>>>().also { out ->
                    for (name in source.keys.sorted()) {
                        val rows = source[name].orEmpty()
                        out[name] = rows.map { LinkedHashMap(it) }
                    }
                }
            )
        }

        /**
         * The first withTable call copies this into a LinkedHashMap.
         */
        fun empty(): SchemaTables = SchemaTables(emptyMap())
    }
}
