/*
 * Turns a timetable web page into Course entries by asking a language model for JSON and then
 * normalizing its answer. The HTML is stripped of noise and capped in length, then sent with a
 * fixed system prompt through UnifiedLLMClient, and the streamed text is joined into one string.
 * That string is cut down to a JSON block, and each course entry is split into one Course per
 * slot. A post-processing pass then merges Courses that share a normalized name, day, sections and
 * week type. Colors are assigned per distinct cleaned name, in the order the names first appear in
 * the response.
 */
package `fun`.obdano.hanako.timetable.data

import `fun`.obdano.hanako.data.ModelProviderConfig
import `fun`.obdano.hanako.network.LlmEvent
import `fun`.obdano.hanako.network.UnifiedLLMClient

import kotlin.math.abs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 课表导入服务
 * 从教务系统 HTML 源代码提取课程信息（两级 JSON: courses + slots）
 * 后处理按 name+time 模糊匹配去重并合并周次
 */
class CourseImportService(
    private val unifiedClient: UnifiedLLMClient,
    private val tokenProvider: () -> String? = { null }
) {

    // Result of one import; semesterName is "" when the response has none or when parsing fails.
    data class ParseResult(
        val courses: List<Course>,
        val semesterName: String = ""
    )

    // Only parseToJsonElement is called on this parser, so the response becomes a JSON tree that
    // the methods below read field by field.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 从 HTML 源代码解析课程（两级 JSON），通过 UnifiedLLMClient 流式解析
     */
    suspend fun parseCoursesFromHtml(
        html: String,
        provider: ModelProviderConfig,
        model: String,
        trustAllHttps: Boolean = false
    ): ParseResult {
        // 预处理：清理 HTML（移除脚本、样式、图片、注释等噪声）
        val cleanedHtml = cleanHtml(html)
        // 清理后仍过长再截断
        val truncated = if (cleanedHtml.length > 150000) cleanedHtml.take(150000) + "\n...(truncated)" else cleanedHtml

        // The prompt asks for one JSON object with semesterName and courses, each course holding
        // slots; the parsing methods below look up exactly those keys.
        val systemPrompt = buildSystemPrompt()
        val userMessage = "请解析以下教务系统课表页面HTML，提取所有课程数据：\n\n$truncated"

        val fullResponse = StringBuilder()

        // The token is read once, before the stream opens, and the same value is used for the
        // whole request.
        val currentToken = tokenProvider()
        // Only the wait for the first delta is bounded here, at 60000 ms; the whole reply is
        // collected before any parsing starts.
        unifiedClient.stream(
            provider = provider,
            model = model,
            systemPrompt = systemPrompt,
            userPrompt = userMessage,
            firstDeltaTimeoutMillis = 60000L,
            trustAllHttpsCertificates = trustAllHttps,
            token = currentToken
        ).collect { llmEvent ->
            if (llmEvent is LlmEvent.TextDelta) {
                // Only text deltas are kept and every other event type is ignored, so the buffer
                // holds just the model's text.
                fullResponse.append(llmEvent.text)
            }
        }

        // first holds the parsed courses and second the semester name; the courses are merged by
        // postProcessCourses before they are returned.
        val parsed = parseJsonResponse(fullResponse.toString().trim())
        return ParseResult(courses = postProcessCourses(parsed.first), semesterName = parsed.second)
    }

    /**
     * 清理 HTML 源代码，移除脚本、样式、图片、注释等噪声，保留核心文字内容
     */
    private fun cleanHtml(html: String): String {
        // Tags are removed before whitespace is collapsed, so gaps left by removed blocks are
        // folded too. Each pattern is lazy, so "<script>a</script>x<script>b</script>" loses both
        // blocks but keeps "x". Any run of two or more whitespace characters, newlines included,
        // becomes one space, while a single newline survives.
        return html
            // 移除 script 标签及内容
            .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), "")
            // 移除 style 标签及内容
            .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), "")
            // 移除 link 标签
            .replace(Regex("<link[\\s\\S]*?>", RegexOption.IGNORE_CASE), "")
            // 移除 svg 标签及内容
            .replace(Regex("<svg[\\s\\S]*?</svg>", RegexOption.IGNORE_CASE), "")
            // 移除 img 标签
            .replace(Regex("<img[\\s\\S]*?>", RegexOption.IGNORE_CASE), "")
            // 移除 noscript 标签及内容
            .replace(Regex("<noscript[\\s\\S]*?</noscript>", RegexOption.IGNORE_CASE), "")
            // 移除 HTML 注释
            .replace(Regex("<!--[\\s\\S]*?-->"), "")
            // 合并多余空白
            .replace(Regex("\\s{2,}"), " ")
            // 移除首尾空白
            .trim()
    }

    private fun buildSystemPrompt(): String {
        // The key names in this prompt's example (semesterName, courses, name, teacher, location,
        // slots, day, sections, weeks, weekType) are the ones the parsing methods look up, and the
        // 1..7 day encoding matches the check in parseSlot; renaming a key here means renaming it
        // there too.
        return """你是一个课表数据解析引擎。请严格按照下面的两级JSON格式输出。

## 输出格式

输出一个JSON对象（不是数组），包含"semesterName"和"courses"字段。
**只输出JSON，不要输出任何其他文字。**

```json
{
  "semesterName": "2023-2024学年第2学期",
  "courses": [
    {
      "name": "课程名称",
      "teacher": "教师",
      "location": "教室",
      "slots": [
        {"day": 1, "sections": "1-2", "weeks": "1-16", "weekType": "ALL"},
        {"day": 3, "sections": "3-4", "weeks": "1-16", "weekType": "ALL"}
      ]
    }
  ]
}
```

## 字段说明

### 顶层字段

| 字段 | 类型 | 必填 | 说明 |
|------|------|------|------|
| semesterName | string | 否 | 课表页面中的学年/学期信息，如"2023-2024学年第2学期"，没有则填 "" |
| courses | array | 是 | 所有课程列表（见下方） |

### 课程级字段（第一级）

| 字段 | 类型 | 必填 | 说明 |
|------|------|------|------|
| name | string | 是 | 课程名称，去掉【非本周】【调】【合】等标记，保留原始汉字和英文 |
| teacher | string | 否 | 教师姓名，没有则填 "" |
| location | string | 否 | 教室地点，没有则填 "" |
| slots | array | 是 | 该课程的所有时间段（见第二级） |

### 时间段字段（第二级 - slots）

| 字段 | 类型 | 必填 | 说明 |
|------|------|------|------|
| day | int | 是 | 星期几：**1=周一, 2=周二, 3=周三, 4=周四, 5=周五, 6=周六, 7=周日** |
| sections | string | 是 | 节次范围，格式"起始-结束"，如"1-2"表示第1到第2节 |
| weeks | string | 是 | 周次范围，格式"起始-结束"，如"1-16" |
| weekType | string | 是 | "ALL"=每周, "ODD"=单周, "EVEN"=双周 |

### 节次对照表

| 节次 | 时间 |
|------|------|
| 1 | 08:00-08:50 |
| 2 | 09:00-09:50 |
| 3 | 10:10-11:00 |
| 4 | 11:10-12:00 |
| 5 | 13:30-14:20 |
| 6 | 14:30-15:20 |
| 7 | 15:40-16:30 |
| 8 | 16:40-17:30 |
| 9 | 18:30-19:20 |
| 10 | 19:30-20:20 |

## 核心规则（必须严格遵守）

1. **完整性**：必须提取页面中的**所有课程**，包括周一到周日的每一门课，不能遗漏
2. **同名课程合并**：同名课程合并到一个条目下，用多个slot表示不同时间。例如"高等数学"周一1-2节和周三3-4节，输出为1个课程条目+2个slot
3. **day编码**：1=周一, 2=周二, 3=周三, 4=周四, 5=周五, **6=周六**, **7=周日**。绝不能用0
4. **周六课程**：如果页面中有周六的课程，day必须设为**6**
5. **周日课程**：如果页面中有周日的课程，day必须设为**7**
6. **sections格式**：如"1-2"表示第1节到第2节
7. **weeks格式**：如"1-16"表示第1周到第16周
8. **非连续周次必须拆分为多个slot**：如果同一课程在同一时间段有不连续的周次（如"2-5周,17-18周"），必须拆分为**两个独立的slot**，每个slot只包含连续的周次范围。绝不能将不连续的周次合并为一个范围
9. **每门课只出现一次**：同一课程的不同时间段用不同slot表示，不要创建多个同名课程条目

## 示例

教务系统显示：
- 高等数学：周一1-2节，第1-16周，教1-101，张三
- 高等数学：周三3-4节，第1-16周，教1-201，张三
- 大学英语：周二5-6节，第1-8周（单周），教2-301，李四
- 体育：周六7-8节，第1-16周，操场，王五
- 职业生涯规划教育：周日9-10节，第1-16周，教3-502，赵六
- Python数据分析与处理：周四9-12节，第2-5周,7-9周,11-15周,17-18周

输出：
```json
{
  "courses": [
    {
      "name": "高等数学",
      "teacher": "张三",
      "location": "",
      "slots": [
        {"day": 1, "sections": "1-2", "weeks": "1-16", "weekType": "ALL"},
        {"day": 3, "sections": "3-4", "weeks": "1-16", "weekType": "ALL"}
      ]
    },
    {
      "name": "大学英语",
      "teacher": "李四",
      "location": "教2-301",
      "slots": [
        {"day": 2, "sections": "5-6", "weeks": "1-8", "weekType": "ODD"}
      ]
    },
    {
      "name": "体育",
      "teacher": "王五",
      "location": "操场",
      "slots": [
        {"day": 6, "sections": "7-8", "weeks": "1-16", "weekType": "ALL"}
      ]
    },
    {
      "name": "职业生涯规划教育",
      "teacher": "赵六",
      "location": "教3-502",
      "slots": [
        {"day": 7, "sections": "9-10", "weeks": "1-16", "weekType": "ALL"}
      ]
    },
    {
      "name": "Python数据分析与处理",
      "teacher": "",
      "location": "",
      "slots": [
        {"day": 4, "sections": "9-12", "weeks": "2-5", "weekType": "ALL"},
        {"day": 4, "sections": "9-12", "weeks": "7-9", "weekType": "ALL"},
        {"day": 4, "sections": "9-12", "weeks": "11-15", "weekType": "ALL"},
        {"day": 4, "sections": "9-12", "weeks": "17-18", "weekType": "ALL"}
      ]
    }
  ]
}
```"""
    }

    private fun parseJsonResponse(response: String): Pair<List<Course>, String> {
        // An empty string means no fence and no brace pair was found, and it yields no courses
        // rather than an exception.
        val jsonStr = extractJsonBlock(response)
        if (jsonStr.isEmpty()) return Pair(emptyList(), "")

        // Any exception inside, including a courses element that is not an object, discards
        // everything and returns an empty list with an empty semester name, even if semesterName
        // was already read.
        return try {
            val root = json.parseToJsonElement(jsonStr).jsonObject
            val semesterName = root["semesterName"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            // A missing or non-array courses field still keeps the semester name.
            val coursesArray = root["courses"] as? JsonArray ?: return Pair(emptyList(), semesterName)

            // 预计算颜色映射
            val courseNames = coursesArray.mapNotNull { el ->
                el.jsonObject["name"]?.jsonPrimitive?.contentOrNull?.trim()?.let { name ->
                    val clean = name.replace(Regex("""【.*?】|\[.*?\]"""), "").trim()
                    // This is the same cleaning parseCourseEntry applies, so the keys here match
                    // the names it looks up; for example "Data  Mining [A]" becomes "Data Mining".
                    clean.replace(Regex("\\s+"), " ").takeIf { it.isNotEmpty() }
                }
            }.distinct()

            // Colors follow first-appearance order and wrap every COURSE_PALETTE.size names, so
            // with 20 colors the 21st distinct name shares the first name's color.
            val colorMap = courseNames.mapIndexed { i, name ->
                name to COURSE_PALETTE[i % COURSE_PALETTE.size]
            }.toMap()

            // Each entry's per-slot Courses are flattened into one list, in response order.
            val courses = coursesArray.flatMap { el ->
                parseCourseEntry(el.jsonObject, colorMap)
            }
            Pair(courses, semesterName)
        } catch (_: Exception) {
            Pair(emptyList(), "")
        }
    }

    // Three forms are tried in order: a ```json fence, then any ``` fence, then the span from the
    // first '{' to the last '}'. Only the first matching fence is used, so any text after it is
    // ignored.
    private fun extractJsonBlock(text: String): String {
        // 尝试 ```json ... ``` 块
        Regex("```json\\s*([\\s\\S]*?)```").find(text)?.let { return it.groupValues[1].trim() }
        // 尝试通用 ``` ... ``` 块
        Regex("```\\s*([\\s\\S]*?)```").find(text)?.let { return it.groupValues[1].trim() }
        // 尝试找到 { ... } 块
        val objStart = text.indexOf('{')
        val objEnd = text.lastIndexOf('}')
        // A '}' must follow the first '{'; "x } {" gives "".
        if (objStart >= 0 && objEnd > objStart) {
            return text.substring(objStart, objEnd + 1)
        }
        return ""
    }

    /**
     * 解析课程条目 — 一个课程条目拆成多个 Course（每 slot 一个）
     */
    private fun parseCourseEntry(entry: JsonObject, colorMap: Map<String, String> = emptyMap()): List<Course> {
        // Entries without a name, or whose name is empty after cleaning, produce no Course.
        val rawName = entry["name"]?.jsonPrimitive?.contentOrNull?.trim() ?: return emptyList()
        val name = rawName.replace(Regex("【.*?】|\\[.*?\\]"), "").trim()
            .replace(Regex("\\s+"), " ")
        if (name.isEmpty()) return emptyList()

        val rawTeacher = entry["teacher"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
        val teacher = rawTeacher.replace(Regex("【.*?】|\\[.*?\\]"), "").trim()

        val rawLocation = entry["location"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
        // Besides the bracketed markers, the location also loses every "@".
        val location = rawLocation.replace(Regex("【.*?】|\\[.*?\\]"), "")
            .replace("@", "").trim()

        // A missing, non-array or empty slots field drops the whole course, because each Course is
        // built from one slot.
        val slotsArray = entry["slots"] as? JsonArray ?: return emptyList()
        if (slotsArray.isEmpty()) return emptyList()

        // The hash fallback covers names that are not in colorMap, for example when the default
        // empty map is used; the same name then always gets the same color.
        val color = colorMap[name] ?: COURSE_PALETTE[abs(name.hashCode()) % COURSE_PALETTE.size]

        // One Course is produced per slot, in slot order.
        return slotsArray.mapNotNull { slotEl ->
            parseSlot(slotEl.jsonObject, name, teacher, location, color)
        }
    }

    /**
     * 解析单个时间段 slot → 一个 Course（对应 (day, sections) 组合）
     */
    private fun parseSlot(
        slot: JsonObject,
        name: String,
        teacher: String,
        location: String,
        color: String
    ): Course? {
        // A missing or non-numeric day becomes 0 and therefore Sunday (7) on the next line, while
        // 9 or -1 becomes Monday.
        val day = slot["day"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0
        // 0 视为周日，超出 1..7 的值回退为周一
        val dayOfWeek = if (day == 0) 7 else if (day in 1..7) day else 1

        // 解析 sections → startSection, endSection
        val sections = slot["sections"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
        // Non-numeric parts are dropped before indexing, so "3-4" gives [3,4], "5" gives [5] and
        // "" gives [].
        val secParts = sections.split("-").mapNotNull { it.trim().toIntOrNull() }
        // Sections are kept within 1..12 and the end never comes before the start: "5" gives 5-5,
        // "" gives 1-1, "4-2" gives 4-4 and "11-14" gives 11-12.
        val startSection = (secParts.getOrElse(0) { 1 }).coerceIn(1, 12)
        val endSection = (secParts.getOrElse(1) { startSection }).coerceIn(startSection, 12)

        // 解析 weeks → weekRanges 列表 + startWeek/endWeek
        // 支持单一范围 "1-16" 和逗号分隔的非连续范围 "2-5,7-9,11-15,17-18"
        val weeks = slot["weeks"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
        // Blank weeks give an empty list (startWeek and endWeek then both become 1), while
        // unparsable text gives [(1,1)].
        val weekRanges = parseWeekRanges(weeks)
        // 从所有范围中收集所有周次，求出起止周
        val allWeeks = weekRanges.flatMap { (min, max) -> (min..max).toList() }
        // allWeeks expands every range into single weeks, so [(2,5),(17,18)] gives startWeek 2 and
        // endWeek 18, while weekRanges keeps the gap.
        val startWeek = (allWeeks.minOrNull() ?: 1).coerceAtLeast(1)
        val endWeek = (allWeeks.maxOrNull() ?: startWeek).coerceAtLeast(startWeek)

        // 解析 weekType
        val weekTypeStr = slot["weekType"]?.jsonPrimitive?.contentOrNull?.trim()?.uppercase() ?: "ALL"
        // Matching uses the upper-cased text, so "odd" counts as ODD; anything unrecognized is
        // treated as every week.
        val weekType = when (weekTypeStr) {
            "ODD" -> WeekType.ODD
            "EVEN" -> WeekType.EVEN
            else -> WeekType.ALL
        }

        return Course(
            name = name,
            teacher = teacher,
            location = location,
            dayOfWeek = dayOfWeek,
            startSection = startSection,
            endSection = endSection,
            colorHex = color,
            startWeek = startWeek,
            endWeek = endWeek,
            weekType = weekType,
            weekRanges = weekRanges
        )
    }

    /**
     * 解析周次字符串为 weekRanges 列表
     * 支持单一范围 "1-16" 和逗号分隔的非连续范围 "2-5,7-9,11-15,17-18"
     */
    private fun parseWeekRanges(weeks: String): List<Pair<Int, Int>> {
        if (weeks.isBlank()) return emptyList()

        val ranges = mutableListOf<Pair<Int, Int>>()
        val segments = weeks.split(",")
        for (seg in segments) {
            val parts = seg.trim().split("-").mapNotNull { it.trim().toIntOrNull() }
            when {
                // The start is raised to at least 1 and the end to at least the original start, so
                // "5-3" gives (5,5) and "0-4" gives (1,4). Numbers after the second are ignored,
                // so "1-2-3" gives (1,2).
                parts.size >= 2 -> ranges.add(Pair(parts[0].coerceAtLeast(1), parts[1].coerceAtLeast(parts[0])))
                // A single number becomes a one-week range, so "8" gives (8,8).
                parts.size == 1 -> ranges.add(Pair(parts[0].coerceAtLeast(1), parts[0].coerceAtLeast(1)))
            }
        }

        // If no segment held a number, week 1 alone is used; blank input already returned an empty
        // list above.
        return if (ranges.isEmpty()) listOf(Pair(1, 1)) else ranges
    }

    /**
     * 后处理：按 name + time + 单双周分组去重，合并周次
     * 使用 weekRanges 保留非连续周次信息
     */
    private fun postProcessCourses(courses: List<Course>): List<Course> {
        if (courses.isEmpty()) return courses

        // Courses are grouped by normalized name plus day, sections and week type, so an ODD entry
        // and an ALL entry at the same time stay separate. groupBy keeps the order in which each
        // key first appears.
        return courses
            .groupBy { Pair(normalizeName(it.name), "${it.dayOfWeek}_${it.startSection}_${it.endSection}_${it.weekType}") }
            .map { (_, group) ->
                if (group.size == 1) {
                    // A lone Course is returned as is, with its unnormalized name and its original
                    // weekRanges.
                    group.first()
                } else {
                    // 合并所有 weekRanges
                    val allWeekRanges = group.flatMap { course ->
                        course.weekRanges.ifEmpty { listOf(Pair(course.startWeek, course.endWeek)) }
                    }
                        .distinct()
                        .sortedBy { it.first }
                    // Courses with empty weekRanges contribute (startWeek, endWeek) instead. For
                    // example, [(1,8)] and [(9,16)] merge into [(1,16)], while [(2,5)] and [(7,9)]
                    // stay as two ranges.
                    val mergedWeekRanges = mergeContiguousRanges(allWeekRanges)
                    // The longest teacher and the longest location win; on equal lengths the first
                    // in group order is kept.
                    val bestTeacher = group.maxByOrNull { it.teacher.length }?.teacher ?: ""
                    val bestLocation = group.maxByOrNull { it.location.length }?.location ?: ""
                    val allWeeks = mergedWeekRanges.flatMap { (min, max) -> (min..max).toList() }
                    // Start and end weeks are recomputed from the merged ranges, so [(2,5),(7,9)]
                    // gives 2 and 9.
                    val mergedStartWeek = allWeeks.minOrNull() ?: 1
                    val mergedEndWeek = allWeeks.maxOrNull() ?: mergedStartWeek
                    // Color, day, sections and week type come from the first entry in the group
                    // (all entries share day, sections and week type). Only teacher, location and
                    // weeks are combined.
                    group.first().copy(
                        name = group.first().name,
                        teacher = bestTeacher,
                        location = bestLocation,
                        startWeek = mergedStartWeek,
                        endWeek = mergedEndWeek,
                        weekRanges = mergedWeekRanges
                    )
                }
            }
    }

    private fun normalizeName(name: String): String {
        // Only CJK characters in U+4E00..U+9FA5, ASCII letters and digits are kept, and the result
        // is lower-cased, so "Data Mining (A)" and "datamining a" both become "datamininga".
        return name.replace(Regex("[^\\u4e00-\\u9fa5a-zA-Z0-9]"), "").lowercase()
    }

    /**
     * 合并连续的周次范围
     * 例如: [(1,16),(17,18)] → [(1,18)]; [(2,5),(7,9)] → [(2,5),(7,9)]（不连续不合并）
     */
    private fun mergeContiguousRanges(ranges: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        if (ranges.isEmpty()) return ranges
        // Sorting by start lets one forward pass find every overlap.
        val sorted = ranges.sortedBy { it.first }
        val merged = mutableListOf<Pair<Int, Int>>()
        var current = sorted.first()
        for (i in 1 until sorted.size) {
            val next = sorted[i]
            // Overlapping or adjacent ranges join: (1,16) then (17,18) merge into (1,18) because
            // 16+1 >= 17, while (2,5) then (7,9) stay apart because 6 < 7. maxOf stops a contained
            // range from shrinking the end, so (1,10) with (3,5) stays (1,10).
            if (current.second + 1 >= next.first) {
                // 重叠或相邻，合并
                current = Pair(current.first, maxOf(current.second, next.second))
            } else {
                merged.add(current)
                current = next
            }
        }
        // The last open range is added only after the loop ends.
        merged.add(current)
        return merged
    }

    companion object {
        /**
         * Colors are picked by first-appearance index in parseJsonResponse and by name hash in
         * parseCourseEntry, so changing the list's size changes which color each course gets.
         */
        val COURSE_PALETTE = listOf(
            "#1565C0", "#C62828", "#2E7D32", "#E65100", "#6A1B9A",
            "#00838F", "#9E9D24", "#AD1457", "#283593", "#BF360C",
            "#0D47A1", "#B71C1C", "#1B5E20", "#E67E22", "#4A148C",
            "#006064", "#827717", "#880E4F", "#1A237E", "#3E2723"
        )
    }
}
