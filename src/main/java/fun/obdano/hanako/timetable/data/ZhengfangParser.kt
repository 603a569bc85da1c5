/*
 * Turns the HTML of a class timetable into Course objects using regular expressions only. parse
 * reads the first table whose class names one of three timetable styles, while parseGeneric tries
 * every table. Both skip two header rows, read each row's first cell as the starting section
 * number and treat each following cell as one weekday, Monday first. A rowspan on either the
 * section cell or the course cell sets the end section. parseCourseCell then splits the cell text
 * into lines and assigns them to name, teacher, location and week range.
 */
package `fun`.obdano.hanako.timetable.data

/**
 * 正方教务系统课表 HTML 解析器
 *
 * 支持的常见结构:
 * - <td> 或其中 <div> 内的课程信息
 * - 包含课程名、教师、地点、周次信息
 */
object ZhengfangParser {

    /**
     * 解析正方教务课表 HTML
     */
    fun parse(html: String): List<Course> {
        // Returned empty when no matching table is found, so callers get an empty list rather than
        // an error.
        val courses = mutableListOf<Course>()

        // 查找课表 table - 正方系统的课表通常是一个大的 table
        val tableRegex = Regex("""<table[^>]*class="[^"]*(?:displayTag|table_bg|datelist)[^"]*"[^>]*>([\s\S]*?)</table>""")
        // Only the first matching table is used, and its class attribute must be in double quotes
        // for the pattern to match.
        val tableMatch = tableRegex.find(html) ?: return courses

        val tableContent = tableMatch.groupValues[1]

        // 解析表格行
        val trRegex = Regex("""<tr[^>]*>([\s\S]*?)</tr>""")
        val trMatches = trRegex.findAll(tableContent).toList()

        // 跳过表头行（第一行通常是星期几）
        val dataRows = trMatches.drop(2) // 跳过标题行和节次行

        // 节次行通常在第二行
        val sectionRow = trMatches.getOrNull(1)
        val sections = if (sectionRow != null) {
            extractTableCells(sectionRow.groupValues[1])
        } else {
            emptyList()
        }

        // rowIndex counts from the third table row; with fewer than three rows there is nothing to
        // iterate.
        dataRows.forEachIndexed { rowIndex, tr ->
            val cells = extractTableCells(tr.groupValues[1])
            // A row needs a section cell plus at least one day cell.
            if (cells.size < 2) return@forEachIndexed

            // 第一列通常是节次信息
            val sectionInfo = cells[0]
            // A first cell without digits gives 0, so such a row is skipped here.
            val startSection = parseSectionNumber(sectionInfo)
            if (startSection <= 0) return@forEachIndexed

            // Example: a first cell <td rowspan="2">1</td> gives start 1 and end 2, covering
            // sections 1 and 2.
            val endSection = calculateEndSection(startSection, sectionInfo, rowIndex, dataRows)

            // 每一列是一天
            cells.drop(1).forEachIndexed { colIndex, cell ->
                val dayOfWeek = colIndex + 1 // 1=周一
                // Cells past the seventh day column are ignored.
                if (dayOfWeek > 7) return@forEachIndexed

                // A rowspan on the course cell's own tag widens that course.
                val cellEnd = calculateEndSection(startSection, cell, rowIndex, dataRows)
                // The wider of the two spans wins, so a rowspan on either the row's section cell
                // or the course cell extends the course.
                val course = parseCourseCell(cell, dayOfWeek, startSection, maxOf(endSection, cellEnd))
                if (course != null) {
                    courses.add(course)
                }
            }
        }

        return courses
    }

    private fun parseCourseCell(
        cellHtml: String,
        dayOfWeek: Int,
        startSection: Int,
        endSection: Int
    ): Course? {
        // 移除 HTML 标签，提取文本
        val divRegex = Regex("""<div[^>]*>([\s\S]*?)</div>""")
        // Each div's trimmed inner HTML; a cell with no div falls back to the whole cell text.
        val divContents = divRegex.findAll(cellHtml).map { it.groupValues[1].trim() }.toList()

        // 如果有 div，每个 div 可能是课程信息的一行
        val textContent = if (divContents.isNotEmpty()) {
            // 正方系统：div 内通常是 课程名\n教师\n地点\n周次
            cellHtml.replace(Regex("""<br\s*/?>"""), "\n")
                .replace(Regex("""<[^>]+>"""), "")
                .trim()
        } else {
            cellHtml.replace(Regex("""<br\s*/?>"""), "\n")
                .replace(Regex("""<[^>]+>"""), "")
                .trim()
        }

        // A cell with no div and no text yields no course.
        if (divContents.isEmpty() && textContent.isBlank()) return null

        // 从 div 内容或文本中提取信息
        val parts = if (divContents.isNotEmpty()) {
            // br tags become line breaks before other tags are stripped, so each br-separated line
            // becomes its own part, and blank lines are dropped.
            divContents.flatMap { it.replace(Regex("""<br\s*/?>"""), "\n").replace(Regex("""<[^>]+>"""), "").split("\n") }
                .map { it.trim() }.filter { it.isNotBlank() }
        } else {
            textContent.split("\n").map { it.trim() }.filter { it.isNotBlank() }
        }

        if (parts.isEmpty()) return null

        var name = ""
        var teacher = ""
        var location = ""
        var weekRange = ""

        // Branches are tried in order per line. The first line that is not a week range becomes
        // the name, as in 课程名\n教师\n地点\n周次; after it, a line of at most 10 chars without 教,
        // 楼 or @ becomes the teacher before location is checked; a later week-range line overwrites
        // an earlier one.
        for (part in parts) {
            val cleanPart = part.trim()
            // Example: the parts 高等数学, 张三, 教101, 1-16周 give name 高等数学, teacher 张三 (short, with no
            // marker), location 教101 (contains 教) and week range 1-16周.
            when {
                // 周次信息: 如 "1-16周"、"第1-16周" 或带单双周标记的 "1-16周(单)"
                cleanPart.matches(Regex("""(第?\d+[-~]\d+周?(?:[(（]?[单双]周?[)）]?)?)""")) ||
                cleanPart.matches(Regex("""\d+[-~]\d+周?""")) -> {
                    weekRange = cleanPart
                }
                // 课程名
                name.isBlank() -> {
                    name = cleanPart
                }
                // 教师 (通常较短且不含特殊字符)
                teacher.isBlank() && cleanPart.length <= 10 &&
                    !cleanPart.contains("@") && !cleanPart.contains("教") &&
                    !cleanPart.contains("楼") -> {
                    teacher = cleanPart
                }
                // 地点
                location.isBlank() && (cleanPart.contains("教") || cleanPart.contains("楼") ||
                    cleanPart.contains("室") || cleanPart.contains("@")) -> {
                    // @ is removed from the stored location; any later line that fits no branch is
                    // dropped.
                    location = cleanPart.replace("@", "").trim()
                }
            }
        }

        // A cell holding only week-range lines has no name and yields no course.
        if (name.isBlank()) return null

        // 解析周次
        val (startWeek, endWeek, weekType) = parseWeekRange(weekRange)

        return Course(
            name = name,
            teacher = teacher,
            location = location,
            dayOfWeek = dayOfWeek,
            startSection = startSection,
            endSection = endSection.coerceAtLeast(startSection),
            weekType = weekType,
            startWeek = startWeek,
            endWeek = endWeek
        )
    }

    private fun parseWeekRange(weekStr: String): Triple<Int, Int, WeekType> {
        // A cell with no week range defaults to weeks 1 to 20, every week.
        if (weekStr.isBlank()) return Triple(1, 20, WeekType.ALL)

        // For example, "第3-12周" gives (3, 12, ALL) and "1-16周(单)" gives (1, 16, ODD).
        val rangeMatch = Regex("""(?:第?)?(\d+)\s*[-~]\s*(\d+)\s*周?""").find(weekStr)
        if (rangeMatch != null) {
            // toIntOrNull guards digit runs too long for Int, falling back to 1 and 20.
            val start = rangeMatch.groupValues[1].toIntOrNull() ?: 1
            val end = rangeMatch.groupValues[2].toIntOrNull() ?: 20
            val weekType = if (weekStr.contains("单")) WeekType.ODD else if (weekStr.contains("双")) WeekType.EVEN else WeekType.ALL
            return Triple(start, end, weekType)
        }

        // 检测单双周
        if (weekStr.contains("单")) return Triple(1, 20, WeekType.ODD)
        if (weekStr.contains("双")) return Triple(1, 20, WeekType.EVEN)

        // 单个周次
        val singleMatch = Regex("""(\d+)""").find(weekStr)
        // A lone number such as "5周" means that single week: (5, 5, ALL).
        if (singleMatch != null) {
            val week = singleMatch.groupValues[1].toIntOrNull() ?: 1
            return Triple(week, week, WeekType.ALL)
        }

        return Triple(1, 20, WeekType.ALL)
    }

    private fun extractTableCells(trHtml: String): List<String> {
        // Matches both td and th cells, returning each whole cell with its tag (so its rowspan is
        // kept) in column order.
        val tdRegex = Regex("""<t[dh][^>]*>([\s\S]*?)</t[dh]>""")
        return tdRegex.findAll(trHtml).map { it.value }.toList()
    }

    private fun parseSectionNumber(sectionHtml: String): Int {
        // Tags are stripped before searching, so digits inside attributes such as rowspan are not
        // taken as the section. "第3节" gives 3, and text with no digits gives 0.
        val text = sectionHtml.replace(Regex("""<[^>]+>"""), "").trim()
        val match = Regex("""(\d+)""").find(text)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    private fun calculateEndSection(
        startSection: Int,
        cellHtml: String,
        rowIndex: Int,
        dataRows: List<MatchResult>
    ): Int {
        // 检查 rowspan 属性来确定跨越节次
        val rowspanMatch = Regex("""rowspan\s*=\s*["']?(\d+)["']?""").find(cellHtml)
        if (rowspanMatch != null) {
            val rowspan = rowspanMatch.groupValues[1].toIntOrNull() ?: 1
            // Example: start 5 with rowspan 3 ends at 7. A rowspan of 0 gives start minus one,
            // which parseCourseCell raises back to start.
            return startSection + rowspan - 1
        }
        // With no rowspan, the course covers just its starting section.
        return startSection
    }

    /**
     * 通用解析 - 尝试从任意 table 中提取课程信息
     */
    fun parseGeneric(html: String): List<Course> {
        val courses = mutableListOf<Course>()
        // Every table is tried regardless of class, and courses from all of them are concatenated
        // in document order.
        val tableRegex = Regex("""<table[^>]*>([\s\S]*?)</table>""")

        for (tableMatch in tableRegex.findAll(html)) {
            val tableContent = tableMatch.groupValues[1]
            val trRegex = Regex("""<tr[^>]*>([\s\S]*?)</tr>""")
            val rows = trRegex.findAll(tableContent).toList()

            // A table with fewer than three rows has no data row left after the two skipped header
            // rows.
            if (rows.size < 3) continue // 至少需要标题+数据行

            val dataRows = rows.drop(2)
            // The row handling matches parse step by step, so a change to one loop needs the same
            // change in the other.
            dataRows.forEachIndexed { rowIndex, tr ->
                val cells = extractTableCells(tr.groupValues[1])
                if (cells.size < 2) return@forEachIndexed

                val sectionInfo = cells[0]
                val startSection = parseSectionNumber(sectionInfo)
                if (startSection <= 0) return@forEachIndexed

                val endSection = calculateEndSection(startSection, sectionInfo, rowIndex, dataRows)

                cells.drop(1).forEachIndexed { colIndex, cell ->
                    val dayOfWeek = colIndex + 1
                    if (dayOfWeek > 7) return@forEachIndexed

                    val cellEnd = calculateEndSection(startSection, cell, rowIndex, dataRows)
                    val course = parseCourseCell(cell, dayOfWeek, startSection, maxOf(endSection, cellEnd))
                    if (course != null) {
                        courses.add(course)
                    }
                }
            }
        }

        // Nothing is de-duplicated, so a course present in several tables appears once per table.
        return courses
    }
}
