/*
 * Tests the timetable data layer under Robolectric. It covers TimetableStore persistence in
 * DataStore and its SharedPreferences copy, auto-sync upload to Backend, current-week arithmetic
 * and moveCourses. It also covers TimetableImporter on xlsx, plain HTML and zhengfang-style pages,
 * JSON backups and share codes. clear() wipes the store before each test. Every
 * TimetableStore(context) is a new instance over the same storage, so reading through a fresh one
 * shows what was actually persisted. Files reach the importer as FileProvider content Uris built
 * by file().
 */
package `fun`.obdano.hanako.timetable

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.network.AuthApi
import `fun`.obdano.hanako.network.NetworkClientProvider
import `fun`.obdano.hanako.network.TimetableApi
import `fun`.obdano.hanako.stubs.Backend
import `fun`.obdano.hanako.timetable.data.BackupExporter
import `fun`.obdano.hanako.timetable.data.Course
import `fun`.obdano.hanako.timetable.data.TimetableImporter
import `fun`.obdano.hanako.timetable.data.TimetableImporter.ImportResult
import `fun`.obdano.hanako.timetable.data.TimetableStore
import `fun`.obdano.hanako.timetable.data.WeekType
import `fun`.obdano.hanako.timetable.data.timetableDataStore
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimetableDataTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A single importer is shared by all tests; it holds only the context.
     */
    private val importer = TimetableImporter(context)

    @Before
    fun clear() = runBlocking { TimetableStore(context).clearAllData() }

    /**
     * The file as a picker hands it back: a content Uri of the app's FileProvider, written through it (the provider
     * keeps the first test's cache dir for the JVM).
     */
    private fun file(name: String, write: (File) -> Unit): Uri {
        // The lambda writes the file in cacheDir, and its bytes are read back.
        val bytes = File(context.cacheDir, name).also(write).readBytes()
        // Writing the bytes again through the resolver puts them wherever the provider resolves
        // this Uri, whichever cache dir it kept.
        return Uri.parse("content://fun.obdano.hanako.fileprovider/cache/$name")
            .also { uri -> context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
    }

    /**
     * The cast fails the test if the import returned Error. Mapping each course to six plain
     * values keeps ids and other fields out of the comparison.
     */
    private fun ImportResult.courses() = (this as ImportResult.Success).courses
        .map { listOf(it.name, it.dayOfWeek, it.startSection, it.endSection, it.startWeek, it.endWeek) }

    @Test
    fun courseAddedEditedDeletedSurvivesNewStore() = runBlocking {
        val course = Course(name = "高等数学", dayOfWeek = 2, startSection = 1, endSection = 2)
        TimetableStore(context).addCourse(course)
        // copy keeps the id, so updateCourse changes the stored course instead of adding another.
        TimetableStore(context).updateCourse(course.copy(location = "教1-101"))
        assertEquals(listOf("教1-101"), TimetableStore(context).getFreshData().courses.map { it.location })
        TimetableStore(context).deleteCourse(course.id)
        assertTrue(TimetableStore(context).getFreshData().courses.isEmpty())
        // The widget reads the same JSON from SharedPreferences.
        val copy = context.getSharedPreferences("timetable_settings", Context.MODE_PRIVATE).getString("timetable_data", "")!!
        assertTrue(copy.contains("\"courses\":[]"))
    }

    @Test
    fun autoSyncUploadsAfterAChangeWhenOn() = runBlocking {
        NetworkClientProvider.baseUrl = Backend.start()
        val auth = AuthApi().run {
            sendVerificationCode("sync@school.cn").getOrThrow()
            register("sync@school.cn", "secret1", null, Backend.sentCode("sync@school.cn")!!).getOrThrow().data!!
        }
        AuthRepository.getInstance(context).saveAuth(auth.user, auth.token)
        // The auto_sync flag in cloud_sync turns on upload after a change.
        context.getSharedPreferences("cloud_sync", Context.MODE_PRIVATE).edit().putBoolean("auto_sync", true).commit()
        // The upload runs in the background, so the backup list is polled below.
        TimetableStore(context).addCourse(Course(name = "数据结构"))
        val api = TimetableApi()
        // Polls every 100 ms for up to 10 s; single() then asserts that exactly one backup was
        // made.
        val backup = withTimeout(10_000) {
            var list = api.getBackupList(auth.token).getOrThrow().list
            while (list.isEmpty()) { delay(100); list = api.getBackupList(auth.token).getOrThrow().list }
            list.single()
        }
        assertTrue(api.downloadBackup(auth.token, backup.id).getOrThrow().fileData.contains("数据结构"))
    }

    @Test
    fun currentWeekFromStartDateAndManualAnchor() = runBlocking {
        val store = TimetableStore(context)
        val today = LocalDate.now()
        val semester = store.getFreshData().semesters.first()
        // Start is this week's Monday moved back two weeks. If today is a Wednesday, start is 16
        // days ago: 2 full weeks, so week 3.
        val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(2)
        store.saveSemester(semester.copy(startDateEpochDay = start.toEpochDay()))
        assertEquals(3, store.getFreshData().semesters.first().currentWeek)
        // Weeks starting on today's weekday: week 5 set yesterday, the last day of its week, makes today week 6.
        store.updateDisplayRules(store.getFreshData().displayRules.copy(weekStartDay = today.dayOfWeek.value))
        // The copy comes from the semester read before the start date was saved. The manual anchor
        // alone gives 5 + 1 = 6.
        store.saveSemester(semester.copy(manualWeekSetDateEpochDay = today.minusDays(1).toEpochDay(), manualWeekValue = 5))
        assertEquals(6, store.getFreshData().semesters.first().currentWeek)
        // updateCurrentWeek writes the week into displayRules rather than into the semester.
        store.updateCurrentWeek(semester.id, 9)
        assertEquals(9, store.getFreshData().displayRules.currentWeek)
    }

    @Test
    fun undecodableStoredDataIsKeptThroughAnEdit() = runBlocking {
        // Truncated JSON that cannot be decoded.
        val partial = "{\"timetables\":[{\"name\":\"2025秋\",\"courses\":[{\"name\":\"高等"
        context.timetableDataStore.edit { it[stringPreferencesKey("timetable_data")] = partial }
        TimetableStore(context).addCourse(Course(name = "数据结构"))
        // addCourse must not overwrite stored data it cannot decode; the raw string stays
        // unchanged.
        assertEquals(partial, context.timetableDataStore.data.first()[stringPreferencesKey("timetable_data")])
    }

    @Test
    fun movingADaysCoursesSplitsTheirWeeks() {
        val semester = TimetableStore.createDefaultTimetableData().semesters.first()
            .copy(startDateEpochDay = LocalDate.of(2025, 9, 1).toEpochDay())
        val data = TimetableStore.createDefaultTimetableData()
            .copy(courses = listOf(Course(name = "物理", dayOfWeek = 1, weekRanges = listOf(1 to 16))))
        val moved = data.moveCourses(semester, LocalDate.of(2025, 9, 8), LocalDate.of(2025, 9, 13)).courses
        // Weeks 1–16 on Monday split into weeks 1 and 3–16 on Monday, plus week 2 moved to
        // Saturday (day 6).
        assertEquals(listOf(1 to listOf(1 to 1, 3 to 16), 6 to listOf(2 to 2)), moved.map { it.dayOfWeek to it.weekRanges })
    }

    @Test
    fun excelAndHtmlImportTheirCourses() = runBlocking {
        val xlsx = file("课表.xlsx") { f ->
            XSSFWorkbook().use { wb ->
                val sheet = wb.createSheet()
                // A header row comes first; the course is on the second row.
                sheet.createRow(0).createCell(0).setCellValue("课程")
                val row = sheet.createRow(1)
                listOf("大学英语", "王老师", "教2-201").forEachIndexed { i, v -> row.createCell(i).setCellValue(v) }
                // Columns 3–5 hold the weekday and the start and end sections. Column 6 holds the
                // week type, and columns 7–8 the start and end weeks.
                listOf(3.0, 3.0, 4.0).forEachIndexed { i, v -> row.createCell(3 + i).setCellValue(v) }
                row.createCell(6).setCellValue("单周")
                row.createCell(7).setCellValue(2.0)
                row.createCell(8).setCellValue(16.0)
                f.outputStream().use { wb.write(it) }
            }
        }
        // The projection has no week type, so only weekday 3, sections 3–4 and weeks 2–16 are
        // checked.
        assertEquals(listOf(listOf("大学英语", 3, 3, 4, 2, 16)), importer.importFromFile(xlsx).courses())

        val html = file("table.html") {
            // Header cells are weekdays and the first cell of each row is the section. "@"
            // introduces a location and brackets a teacher; both are stripped from the name.
            it.writeText("<table><tr><th></th><th>一</th><th>二</th><th>三</th></tr>" +
                "<tr><td>1</td><td>高等数学@教1-101</td><td></td><td></td></tr>" +
                "<tr><td>2</td><td></td><td></td><td>线性代数(李四)</td></tr></table>")
        }
        // Cells carry no weeks, so both courses get weeks 1–20.
        assertEquals(listOf(listOf("高等数学", 1, 1, 1, 1, 20), listOf("线性代数", 3, 2, 2, 1, 20)),
            importer.importFromFile(html).courses())

        val zhengfang = file("kb.htm") {
            // The blacktab table_bg class marks a zhengfang page. Its divs hold the name, the
            // teacher, "@" plus the location, and the weeks.
            it.writeText("<table class=\"blacktab table_bg\"><tr><td>时间</td><td>星期一</td></tr><tr><td>节次</td></tr>" +
                "<tr><td>第3节</td><td><div>线性代数与解析几何A</div><div>李四</div><div>@综合楼305</div><div>第3-12周</div></td></tr></table>")
        }
        // Monday (星期一), section 3 from the row label, weeks 3–12 from the last div.
        assertEquals(listOf(listOf("线性代数与解析几何A", 1, 3, 3, 3, 12)), importer.importFromFile(zhengfang).courses())
    }

    @Test
    fun zhengfangCellWithLineBreaksRowspanAndOddWeeks() = runBlocking {
        val page = file("kbcx.html") {
            // Here the fields are separated by <br> in one div. rowspan="2" covers sections 1 and
            // 2, and (单) marks odd weeks.
            it.writeText("<table class=\"blacktab table_bg\"><tr><td>时间</td><td>星期一</td><td>星期二</td></tr><tr><td>节次</td></tr>" +
                "<tr><td>第1节</td><td rowspan=\"2\"><div>高等数学<br>张三<br>教1-101<br>1-16周(单)</div></td><td></td></tr>" +
                "<tr><td>第2节</td><td></td></tr></table>")
        }
        assertEquals(listOf("高等数学", "张三", "教1-101", 1, 1, 2, 1, 16, WeekType.ODD),
            (importer.importFromFile(page) as ImportResult.Success).courses.single()
                .run { listOf(name, teacher, location, dayOfWeek, startSection, endSection, startWeek, endWeek, weekType) })
    }

    @Test
    fun backupAndShareCodeRoundTrip() = runBlocking {
        val courses = listOf(Course(name = "操作系统", teacher = "赵六", dayOfWeek = 5, startSection = 3, endSection = 4,
            weekRanges = listOf(1 to 8, 10 to 16)), Course(name = "编译原理~?>", dayOfWeek = 7))
        val data = TimetableStore.createDefaultTimetableData()
        val backup = file("backup.json") { it.writeText(BackupExporter.createBackupJson(context, data, courses, "2025秋")) }
        // Success equality compares the whole courses, ids included, together with the timetable
        // name.
        assertEquals(ImportResult.Success(courses, "2025秋"), importer.importFromFile(backup))
        // Encoded in the millisecond it was built, the backup still keeps its time.
        assertTrue(BackupExporter.createBackupJson(context, data, courses).contains("\"timestamp\""))
        assertEquals(ImportResult.Success(courses, "2025秋"), importer.importFromShareCode(importer.generateShareCode(courses, "2025秋")))
    }

    @Test
    fun badFilesReportTheirError() = runBlocking {
        // Malformed JSON gives an Error whose message starts with the backup parse-failure prefix.
        val result = importer.importFromFile(file("broken.json") { it.writeText("{not json") }) as ImportResult.Error
        assertTrue(result.message, result.message.startsWith("备份文件解析失败"))
        // An extension the importer does not handle gives a fixed error.
        assertEquals(ImportResult.Error("不支持的文件格式"), importer.importFromFile(file("notes.txt") { it.writeText("x") }))
    }
}
