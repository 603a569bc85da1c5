/*
 * Turns a picked file or a share code into a list of Course values wrapped in ImportResult.
 * importFromFile chooses a parser from the MIME type or the file-name suffix, then opens the
 * stream once and passes it to the Excel, HTML or backup-JSON parser. Each parser catches its own
 * exceptions and returns Error with a readable message. HTML goes through ZhengfangParser first,
 * then table scanning, then scanning of div elements by class name, and it stops at the first step
 * that finds courses. Share codes are ShareData JSON in URL-safe Base64 without padding, after a
 * fixed prefix, so generateShareCode and importFromShareCode reverse each other.
 */
package `fun`.obdano.hanako.timetable.data

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.InputStream
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * 课表导入器
 * 支持从Excel、HTML和JSON文件导入课表数据
 */
class TimetableImporter(private val context: Context) {

    /**
     * Success carries the courses and a semester name that is null for Excel and HTML imports;
     * Error carries a message meant for the user.
     */
    sealed class ImportResult {
        data class Success(val courses: List<Course>, val semesterName: String?) : ImportResult()
        data class Error(val message: String) : ImportResult()
    }

    /**
     * 从Uri导入课表
     */
    suspend fun importFromFile(uri: Uri): ImportResult {
        return try {
            val mimeType = context.contentResolver.getType(uri)
            val fileName = getFileName(uri)
            
            // A null stream becomes the read error, and use closes the stream once the chosen
            // parser returns.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                when {
                    // The branches are tested in order and the suffix checks are case-sensitive,
                    // so a file named a.json whose MIME type contains "html" goes to parseHtml.
                    mimeType?.contains("excel") == true || 
                    mimeType?.contains("spreadsheet") == true ||
                    fileName?.endsWith(".xlsx") == true ||
                    fileName?.endsWith(".xls") == true -> {
                        parseExcel(inputStream)
                    }
                    mimeType?.contains("html") == true ||
                    fileName?.endsWith(".html") == true ||
                    fileName?.endsWith(".htm") == true -> {
                        parseHtml(inputStream)
                    }
                    mimeType?.contains("json") == true ||
                    fileName?.endsWith(".json") == true -> {
                        parseBackupJson(inputStream)
                    }
                    else -> {
                        ImportResult.Error("不支持的文件格式")
                    }
                }
            } ?: ImportResult.Error("无法读取文件")
        } catch (e: Exception) {
            // Catches failures from the resolver calls and getFileName, which happen outside the
            // parsers' own try blocks.
            ImportResult.Error("导入失败: ${e.message}")
        }
    }

    /**
     * 从分享码导入课表
     */
    suspend fun importFromShareCode(shareCode: String): ImportResult {
        return try {
            // 解码分享码
            val decoded = decodeShareCode(shareCode)
            // Uses the default Json configuration, so an unknown key fails here, unlike in
            // parseBackupJson. A bad prefix, bad Base64 or bad JSON all lead to the same message.
            val shareData = Json.decodeFromString<ShareData>(decoded)
            ImportResult.Success(shareData.courses, shareData.semesterName)
        } catch (e: Exception) {
            ImportResult.Error("无效的分享口令")
        }
    }

    /**
     * 生成分享码
     */
    fun generateShareCode(courses: List<Course>, semesterName: String?): String {
        val shareData = ShareData(courses, semesterName)
        val json = Json.encodeToString(shareData)
        return encodeShareCode(json)
    }

    /**
     * 解析Excel文件
     */
    private fun parseExcel(inputStream: InputStream): ImportResult {
        var workbook: Workbook? = null
        return try {
            // WorkbookFactory detects the workbook format from the content rather than the name,
            // and only the first sheet is read.
            workbook = WorkbookFactory.create(inputStream)
            val sheet = workbook.getSheetAt(0)
            val courses = mutableListOf<Course>()
            
            // 假设第一行是标题，从第二行开始是数据
            sheet.drop(1).forEach { row ->
                try {
                    // A row without a name cell ends that row. The per-row try means one malformed
                    // row is dropped without failing the whole import.
                    val name = row.getCell(0)?.toString()?.trim() ?: return@forEach
                    if (name.isBlank()) return@forEach
                    
                    val teacher = row.getCell(1)?.toString()?.trim() ?: ""
                    val location = row.getCell(2)?.toString()?.trim() ?: ""
                    // Columns 3 to 8 fall back to day 1, section 1, end equal to start, all weeks,
                    // and weeks 1 to 20 when missing or not a number. Numeric cells print as "3.0".
                    fun number(index: Int) = row.getCell(index)?.toString()?.toDoubleOrNull()?.toInt()
                    val dayOfWeek = number(3) ?: 1
                    val startSection = number(4) ?: 1
                    // A row with start 3 and a blank end yields the single section 3 to 3.
                    val endSection = number(5) ?: startSection
                    // Only the exact trimmed labels for odd and even weeks are recognised; any
                    // other text maps to ALL.
                    val weekType = row.getCell(6)?.toString()?.trim() ?: "全部"
                    val startWeek = number(7) ?: 1
                    val endWeek = number(8) ?: 20
                    
                    courses.add(
                        Course(
                            id = UUID.randomUUID().toString(),
                            name = name,
                            teacher = teacher,
                            location = location,
                            dayOfWeek = dayOfWeek,
                            startSection = startSection,
                            endSection = endSection,
                            weekType = when (weekType) {
                                "单周" -> WeekType.ODD
                                "双周" -> WeekType.EVEN
                                else -> WeekType.ALL
                            },
                            startWeek = startWeek,
                            endWeek = endWeek
                        )
                    )
                } catch (e: Exception) {
                    // 跳过无法解析的行
                }
            }
            
            ImportResult.Success(courses, null)
        } catch (e: Exception) {
            ImportResult.Error("Excel解析失败: ${e.message}")
        } finally {
            // Closed on every path, also when a step after opening throws.
            workbook?.close()
        }
    }

    /**
     * 解析HTML文件
     */
    private fun parseHtml(inputStream: InputStream): ImportResult {
        return try {
            // The whole input is read into one string so that both ZhengfangParser and Jsoup can
            // use the same text.
            val html = inputStream.bufferedReader().use { it.readText() }
            val doc = Jsoup.parse(html)
            // 正方教务页面另存的 HTML 先交给专门的解析器
            val courses = ZhengfangParser.parse(html).toMutableList()
            
            // 尝试解析常见的课表格式
            // 格式1: 表格形式，取第一个能解析出课程的表格
            val tables = if (courses.isEmpty()) doc.select("table") else emptyList()
            // Tables are only scanned when ZhengfangParser found nothing, and the first table that
            // yields any course ends the scan.
            for (table in tables) {
                val tableCourses = parseTableStructure(table)
                if (tableCourses.isNotEmpty()) {
                    courses.addAll(tableCourses)
                    break
                }
            }
            
            // 格式2: div结构
            if (courses.isEmpty()) {
                // The div scan runs only when neither earlier step produced a course.
                val divCourses = parseDivStructure(doc)
                courses.addAll(divCourses)
            }
            
            ImportResult.Success(courses, null)
        } catch (e: Exception) {
            ImportResult.Error("HTML解析失败: ${e.message}")
        }
    }

    /**
     * The position of a cell gives the slot: rowIndex becomes the section and colIndex becomes the
     * day. Example: the second cell of the third tr gives day 1 and section 2.
     */
    private fun parseTableStructure(table: Element): List<Course> {
        val courses = mutableListOf<Course>()
        
        // 假设表格结构：第一行是星期，第一列是节次
        
        table.select("tr").forEachIndexed { rowIndex, row ->
            if (rowIndex == 0) return@forEachIndexed // 跳过标题行
            
            row.select("td, th").forEachIndexed { colIndex, cell ->
                if (colIndex == 0) return@forEachIndexed // 跳过节次列
                
                // Jsoup's text() collapses whitespace, including line breaks, so parseCourseText
                // usually gets one line here and relies on its @ or parenthesis patterns.
                val text = cell.text().trim()
                if (text.isBlank()) return@forEachIndexed
                
                // 尝试从文本中提取课程信息
                val courseInfo = parseCourseText(text)
                if (courseInfo != null) {
                    courses.add(
                        Course(
                            id = UUID.randomUUID().toString(),
                            name = courseInfo.name,
                            teacher = courseInfo.teacher,
                            location = courseInfo.location,
                            dayOfWeek = colIndex,
                            startSection = rowIndex,
                            endSection = rowIndex
                        )
                    )
                }
            }
        }
        
        return courses
    }

    private fun parseDivStructure(doc: Document): List<Course> {
        val courses = mutableListOf<Course>()
        
        // 查找可能的课程容器
        val courseDivs = doc.select("[class*=course], [class*=class], [class*=lesson]")
        
        courseDivs.forEach { div ->
            val text = div.text().trim()
            if (text.isBlank()) return@forEach
            
            val courseInfo = parseCourseText(text) ?: return@forEach
            
            // 尝试从属性中获取星期和节次信息
            val dayOfWeek = div.attr("data-day").toIntOrNull() 
                ?: div.parent()?.attr("data-day")?.toIntOrNull() 
                ?: 1
            // As with the day above, the element's own attribute wins, then its direct parent's,
            // then 1. A value that is not a number counts as missing.
            val section = div.attr("data-section").toIntOrNull()
                ?: div.parent()?.attr("data-section")?.toIntOrNull()
                ?: 1
            
            courses.add(
                Course(
                    id = UUID.randomUUID().toString(),
                    name = courseInfo.name,
                    teacher = courseInfo.teacher,
                    location = courseInfo.location,
                    dayOfWeek = dayOfWeek,
                    startSection = section,
                    endSection = section
                )
            )
        }
        
        return courses
    }

    /**
     * 从文本中解析课程信息
     */
    private fun parseCourseText(text: String): CourseInfo? {
        // Splitting on "\n" and "\r" separately turns "\r\n" into an empty piece, which the filter
        // drops.
        val lines = text.split("\n", "\r").map { it.trim() }.filter { it.isNotBlank() }
        
        if (lines.isEmpty()) return null
        
        // 常见格式：
        // 1. "课程名\n教师\n地点"
        // 2. "课程名@地点"
        // 3. "课程名(教师)"
        
        val name = lines[0]
        var teacher = ""
        var location = ""
        
        // Line two is taken as the teacher and line three as the location. Any further lines are
        // ignored.
        if (lines.size >= 2) {
            teacher = lines[1]
        }
        if (lines.size >= 3) {
            location = lines[2]
        }
        
        // 尝试解析其他格式
        if (lines.size == 1) {
            // 尝试匹配 "课程名@地点" 或 "课程名(教师)"
            val atPattern = Regex("(.+)@(.+)")
            // The first group is greedy, so the last @ splits the text: "A@B@C" gives the name
            // "A@B" and the location "C". The @ form is checked before the parenthesis form.
            val atMatch = atPattern.find(text)
            if (atMatch != null) {
                return CourseInfo(
                    name = atMatch.groupValues[1].trim(),
                    teacher = "",
                    location = atMatch.groupValues[2].trim()
                )
            }
            
            // The greedy first group leaves the last parenthesised part as the teacher: "Math
            // (1)(Zhang)" gives the name "Math (1)" and the teacher "Zhang".
            val parenPattern = Regex("(.+)\\((.+)\\)")
            val parenMatch = parenPattern.find(text)
            if (parenMatch != null) {
                return CourseInfo(
                    name = parenMatch.groupValues[1].trim(),
                    teacher = parenMatch.groupValues[2].trim(),
                    location = ""
                )
            }
        }
        
        // A single line that matches neither pattern gives a course with only a name and empty
        // teacher and location.
        return CourseInfo(name, teacher, location)
    }

    /**
     * 解析备份JSON文件
     */
    private fun parseBackupJson(inputStream: InputStream): ImportResult {
        return try {
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            // ignoreUnknownKeys lets backups with extra fields still load. A new Json instance is
            // built on each call.
            val json = Json { ignoreUnknownKeys = true }
            val backupData = json.decodeFromString<BackupData>(jsonString)
            ImportResult.Success(backupData.courses, backupData.semesterName)
        } catch (e: Exception) {
            ImportResult.Error("备份文件解析失败: ${e.message}")
        }
    }

    /**
     * 获取文件名
     */
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        // The display name is looked up only for content URIs. Other schemes, or a missing column,
        // fall back to the path.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex("_display_name")
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex)
                    }
                }
            }
        }
        // Example: the path "/storage/a/b.xlsx" gives "b.xlsx", and a path with no slash is kept
        // whole. A null path stays null because the safe call skips the substring.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/')
            if (cut != -1) {
                result = result?.substring(cut!! + 1)
            }
        }
        return result
    }

    /**
     * 对分享码进行编码
     */
    private fun encodeShareCode(data: String): String {
        // 使用Base64进行编码
        val bytes = data.toByteArray(Charsets.UTF_8)
        // The URL-safe alphabet avoids '+' and '/', and NO_PADDING drops the trailing '=', which
        // decodeShareCode restores.
        val base64 = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING)
        // The prefix marks the code. Decoding strips it only if it is present, so bare Base64 also
        // decodes.
        return "HANAKO" + base64
    }

    /**
     * 对分享码进行解码
     */
    private fun decodeShareCode(code: String): String {
        // 移除前缀
        val base64 = code.removePrefix("HANAKO")
        // 添加padding
        val padding = when (base64.length % 4) {
            // Padding is rebuilt from the length. Example: one byte encodes to 2 characters, so
            // "==" is added. A length with remainder 1 gets no padding, cannot be valid, and the
            // throw is caught in importFromShareCode.
            2 -> "=="
            3 -> "="
            else -> ""
        }
        val bytes = Base64.decode(base64 + padding, Base64.URL_SAFE)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Holds the fields parsed from cell text, with empty strings where a part was not found.
     */
    private data class CourseInfo(
        val name: String,
        val teacher: String,
        val location: String
    )

    /**
     * The JSON form of a share code, which encodes and decodes with the same two fields.
     */
    @Serializable
    private data class ShareData(
        val courses: List<Course>,
        val semesterName: String?
    )
}
