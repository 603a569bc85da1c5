/*
 * Keeps the whole timetable state as one JSON-encoded TimetableData under a single key of a
 * preferences DataStore. Reads go through timetableData, which decodes the string, migrates old
 * course fields and recomputes the current week on each emission without writing anything back.
 * Nearly every change goes through update: it decodes and migrates the stored value, applies a
 * transform, writes the new JSON, copies that JSON into SharedPreferences, resets the widget
 * scheduler and then calls AutoSyncHelper. Methods that act on "the current timetable" use
 * currentTimetableId, or the first timetable when that id is blank.
 */
package `fun`.obdano.hanako.timetable.data

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import `fun`.obdano.hanako.data.AuthRepository
import `fun`.obdano.hanako.shared.model.CourseEntry
import `fun`.obdano.hanako.timetable.AutoSyncHelper
import `fun`.obdano.hanako.widget.WidgetUpdateScheduler
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The SharedPreferences file that syncToSharedPreferences writes uses the same name string, and
 * its entry uses the same key string as TIMETABLE_KEY.
 */
internal val Context.timetableDataStore by preferencesDataStore(name = "timetable_settings")

class TimetableStore(private val context: Context) {

    // ignoreUnknownKeys lets JSON with fields this model lacks still decode. encodeDefaults writes
    // every field, even fields at their default values, so the stored string is complete.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** 从 DataStore 读取课表数据，解析失败时回退为默认数据，并自动迁移和计算当前周 */
    val timetableData: Flow<TimetableData> = context.timetableDataStore.data.map { preferences ->
        val data = preferences[TIMETABLE_KEY]
        // An empty store yields default data that is built fresh on each emission and is not saved
        // until the first update.
        if (data.isNullOrBlank()) {
            createDefaultTimetableData()
        } else {
            // Migration runs before the week calculation so that autoCalculateCurrentWeek sees
            // normalized data. Neither result is persisted here.
            try {
                val decoded = json.decodeFromString<TimetableData>(data)
                val migrated = migrateWeekRanges(decoded)
                autoCalculateCurrentWeek(migrated)
            } catch (e: Throwable) {
                createDefaultTimetableData()
            }
        }
    }

    val timetableDataFlow: Flow<TimetableData> get() = timetableData

    // Even a full replacement runs inside update, so it is dropped when the stored string cannot
    // be decoded, and it still triggers the widget sync and the upload.
    suspend fun saveTimetableData(data: TimetableData) = update { data }

    suspend fun save(data: TimetableData) = saveTimetableData(data)

    // The transform receives migrated data but not a recomputed week. Only
    // autoUpdateCurrentWeekIfNeeded passes autoCalculateCurrentWeek as the transform. Decoding,
    // the transform, encoding and the SharedPreferences copy all run inside one DataStore edit.
    suspend fun update(transform: (TimetableData) -> TimetableData) {
        context.timetableDataStore.edit { preferences ->
            val currentData = preferences[TIMETABLE_KEY]
            val current = if (currentData.isNullOrBlank()) {
                // With nothing stored, the transform is applied to fresh defaults, so the first
                // edit also persists the default timetable, semester and section table.
                createDefaultTimetableData()
            } else {
                try {
                    // A string that will not decode is left stored as it is: the edit is dropped
                    // instead of running on default data that would overwrite it.
                    val decoded = json.decodeFromString<TimetableData>(currentData)
                    migrateWeekRanges(decoded)
                } catch (e: Throwable) {
                    // Leaving the edit block early writes nothing and skips the SharedPreferences
                    // copy, but the auto upload after the edit still runs.
                    return@edit
                }
            }
            val updated = transform(current)
            val updatedJson = json.encodeToString(updated)
            // The string written here is the same one passed to syncToSharedPreferences, so both
            // stores hold identical JSON.
            preferences[TIMETABLE_KEY] = updatedJson
            
            Log.d("TimetableStore", "update写入完成, 课表数: ${updated.timetables.size}, 当前ID: ${updated.currentTimetableId}")
            
            // 同步数据到SharedPreferences供小组件使用
            syncToSharedPreferences(updatedJson)
        }
        // 修改课表后自动上传到云端（开启自动同步且已登录时）
        AutoSyncHelper.triggerAutoUpload(context, this, AuthRepository.getInstance(context).getToken().orEmpty())
    }
    
    /**
     * 同步课表数据到SharedPreferences，供小组件使用
     */
    private fun syncToSharedPreferences(data: String) {
        // apply() commits asynchronously, so readers of this file may briefly see the previous
        // JSON.
        val prefs = context.getSharedPreferences("timetable_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("timetable_data", data).apply()
        // 重置小组件更新调度
        WidgetUpdateScheduler.reset(context)
    }

    suspend fun addTimetable(name: String, description: String = "") {
        update { data ->
            val newTimetable = Timetable(name = name, description = description)
            val newTimetables = data.timetables + newTimetable
            // The new timetable becomes current only when no current id is set. Otherwise the
            // selection is kept.
            val newCurrentId = data.currentTimetableId.ifBlank { newTimetable.id }
            data.copy(timetables = newTimetables, currentTimetableId = newCurrentId)
        }
    }

    suspend fun deleteTimetable(timetableId: String) {
        update { data ->
            val target = data.timetables.find { it.id == timetableId }
            // A timetable flagged isDefault is never removed. An id that matches nothing removes
            // nothing, yet the unchanged data is still written and uploaded.
            if (target?.isDefault == true) {
                return@update data
            }
            
            val newTimetables = data.timetables.filter { it.id != timetableId }
            // The list never ends up empty: removing the last timetable replaces it with a new
            // Timetable(), which also becomes current.
            if (newTimetables.isEmpty()) {
                val newTimetable = Timetable()
                return@update data.copy(
                    timetables = listOf(newTimetable),
                    currentTimetableId = newTimetable.id
                )
            }
            
            // If the deleted timetable was current, the first remaining timetable takes over.
            // Example: timetables [A, B, C] with B current; deleting B makes A current.
            val newCurrentId = if (data.currentTimetableId == timetableId) {
                newTimetables.first().id
            } else {
                data.currentTimetableId
            }
            data.copy(timetables = newTimetables, currentTimetableId = newCurrentId)
        }
    }

    /** 按 id 新增或替换课表 */
    suspend fun saveTimetable(timetable: Timetable) {
        update { data ->
            val exists = data.timetables.any { it.id == timetable.id }
            // A replacement keeps its position in the list; a new id is appended at the end.
            data.copy(timetables = if (exists) data.timetables.map { if (it.id == timetable.id) timetable else it } else data.timetables + timetable)
        }
    }

    suspend fun updateTimetables(timetables: List<Timetable>) {
        // The list is swapped wholesale; currentTimetableId is not checked against the new ids.
        update { data -> data.copy(timetables = timetables) }
    }

    suspend fun setCurrentTimetable(timetableId: String) = switchTimetable(timetableId)

    suspend fun switchTimetable(timetableId: String) {
        // The id is stored without checking that such a timetable exists.
        update { data ->
            data.copy(currentTimetableId = timetableId)
        }
    }

    suspend fun renameTimetable(timetableId: String, newName: String, newDescription: String = "") {
        update { data ->
            val newTimetables = data.timetables.map {
                // Omitting newDescription clears the description to an empty string rather than
                // keeping the old one.
                if (it.id == timetableId) it.copy(name = newName, description = newDescription) else it
            }
            data.copy(timetables = newTimetables)
        }
    }

    suspend fun addCourse(course: Course) {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    // This counts as a duplicate only when all seven listed fields match exactly.
                    // The id and weekRanges are not compared, so a repeated add of the same course
                    // is skipped.
                    val exists = timetable.courses.any { c ->
                        c.name == course.name &&
                        c.dayOfWeek == course.dayOfWeek &&
                        c.startSection == course.startSection &&
                        c.endSection == course.endSection &&
                        c.startWeek == course.startWeek &&
                        c.endWeek == course.endWeek &&
                        c.weekType == course.weekType
                    }
                    if (!exists) {
                        timetable.copy(courses = timetable.courses + course)
                    } else {
                        timetable
                    }
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    private fun normalizeName(name: String): String {
        // Keeps only characters in the CJK ideograph range given, ASCII letters and digits, then
        // lowercases. Example: "Math 101-A" becomes "math101a", so spacing and punctuation
        // differences still match in addCourses.
        return name.replace(Regex("[^\\u4e00-\\u9fa5a-zA-Z0-9]"), "").lowercase()
    }

    suspend fun addCourses(courses: List<Course>) {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    val mergedCourses = timetable.courses.toMutableList()
                    courses.forEach { newCourse ->
                        val normalizedName = normalizeName(newCourse.name)
                        // Matches on normalized name, day, sections and week type while ignoring
                        // weeks. Because matching runs against mergedCourses, two entries in the
                        // same batch also merge with each other.
                        val existingIndex = mergedCourses.indexOfFirst { existing ->
                            normalizeName(existing.name) == normalizedName &&
                            existing.dayOfWeek == newCourse.dayOfWeek &&
                            existing.startSection == newCourse.startSection &&
                            existing.endSection == newCourse.endSection &&
                            existing.weekType == newCourse.weekType
                        }
                        // A match is updated in place at its index, so course order is kept. An
                        // unmatched course is appended with its own id and fields.
                        if (existingIndex >= 0) {
                            val existing = mergedCourses[existingIndex]
                            val mergedRanges = mergeWeekRanges(existing.weekRanges, newCourse.weekRanges)
                            // Apart from the weeks, the existing entry keeps all of its fields;
                            // the incoming course's id and other values are dropped. Example:
                            // existing weeks 1–8 and new weeks 9–16 become one entry with
                            // weekRanges [(1,16)], startWeek 1 and endWeek 16.
                            mergedCourses[existingIndex] = existing.copy(
                                weekRanges = mergedRanges,
                                startWeek = minOf(existing.startWeek, newCourse.startWeek),
                                endWeek = maxOf(existing.endWeek, newCourse.endWeek)
                            )
                        } else {
                            mergedCourses.add(newCourse)
                        }
                    }
                    timetable.copy(courses = mergedCourses)
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    /** 浏览器导入：作为以学期名命名的新课表保存并切换过去 */
    suspend fun saveCourses(courses: List<CourseEntry>, semesterName: String) =
        `fun`.obdano.hanako.ui.importTimetable(semesterName, "", this, courses)

    suspend fun updateCourse(course: Course) {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    // Matching is by course id, and only within the current or first timetable. A
                    // course stored in another timetable is left untouched.
                    timetable.copy(courses = timetable.courses.map {
                        if (it.id == course.id) course else it
                    })
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    suspend fun deleteCourse(courseId: String) {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    // An id that is not found leaves the course list unchanged, but the data is
                    // still written.
                    timetable.copy(courses = timetable.courses.filter { it.id != courseId })
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    suspend fun clearCurrentTimetableCourses() {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    // Only the courses are cleared; the timetable's name, id and section table
                    // link stay.
                    timetable.copy(courses = emptyList())
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    suspend fun updateAppearance(appearance: AppearanceSettings) {
        update { data -> data.copy(appearance = appearance) }
    }

    suspend fun saveAppearanceSettings(appearance: AppearanceSettings) = updateAppearance(appearance)

    suspend fun updateDisplayRules(rules: DisplayRules) {
        update { data -> data.copy(displayRules = rules) }
    }

    suspend fun addSemester(semester: Semester) {
        update { data ->
            val newSemesters = data.semesters + semester
            // currentSemesterId is nullable. A new semester becomes current only when none is set.
            // Ids are not checked for duplicates.
            val newCurrentId = data.currentSemesterId ?: semester.id
            data.copy(semesters = newSemesters, currentSemesterId = newCurrentId)
        }
    }

    suspend fun updateSemester(semester: Semester) {
        update { data ->
            val newSemesters = data.semesters.map {
                if (it.id == semester.id) semester else it
            }
            data.copy(semesters = newSemesters)
        }
    }

    /** 已有同 id 的学期则更新，否则新增 */
    suspend fun saveSemester(semester: Semester) {
        // The existence check reads through the flow and the write is a separate update, so they
        // are two distinct DataStore operations.
        if (timetableData.first().semesters.any { it.id == semester.id }) updateSemester(semester) else addSemester(semester)
    }

    suspend fun deleteSemester(semesterId: String) {
        update { data ->
            val newSemesters = data.semesters.filter { it.id != semesterId }
            // Deleting the last semester leaves currentSemesterId null, and
            // autoCalculateCurrentWeek then returns data untouched.
            val newCurrentId = if (data.currentSemesterId == semesterId) {
                newSemesters.firstOrNull()?.id
            } else {
                data.currentSemesterId
            }
            data.copy(semesters = newSemesters, currentSemesterId = newCurrentId)
        }
    }

    suspend fun setCurrentSemester(semesterId: String) {
        // The id is stored without checking that such a semester exists.
        update { data -> data.copy(currentSemesterId = semesterId) }
    }

    suspend fun updateCurrentWeek(semesterId: String, week: Int) {
        update { data ->
            val newSemesters = data.semesters.map {
                if (it.id == semesterId) {
                    // Stores today's epoch day with the chosen week. autoCalculateCurrentWeek
                    // counts whole weeks forward from the week that anchor falls in.
                    it.copy(
                        currentWeek = week,
                        manualWeekSetDateEpochDay = LocalDate.now().toEpochDay(),
                        manualWeekValue = week
                    )
                } else it
            }
            // An unknown semesterId changes nothing but still writes and uploads.
            data.copy(semesters = newSemesters)
        }
    }

    suspend fun addHoliday(holiday: Holiday) {
        update { data ->
            data.copy(holidays = data.holidays + holiday)
        }
    }

    suspend fun deleteHoliday(holidayId: String) {
        update { data ->
            data.copy(holidays = data.holidays.filter { it.id != holidayId })
        }
    }

    suspend fun updateSettings(settings: TimetableSettings) {
        update { data -> data.copy(settings = settings) }
    }

    suspend fun addSectionTimeTable(name: String) = addSectionTimeTable(SectionTimeTable(name = name))

    suspend fun addSectionTimeTable(newTable: SectionTimeTable) {
        update { data ->
            val newTables = data.sectionTimeTables + newTable
            // As with timetables, the new section table becomes current only when none is
            // selected.
            val newCurrentId = data.currentSectionTimeTableId.ifBlank { newTable.id }
            data.copy(sectionTimeTables = newTables, currentSectionTimeTableId = newCurrentId)
        }
    }

    suspend fun updateSectionTimeTable(table: SectionTimeTable) {
        update { data ->
            val newTables = data.sectionTimeTables.map {
                if (it.id == table.id) table else it
            }
            data.copy(sectionTimeTables = newTables)
        }
    }

    suspend fun deleteSectionTimeTable(tableId: String) {
        update { data ->
            val newTables = data.sectionTimeTables.filter { it.id != tableId }
            
            // At least one section table always remains: removing the last one creates a new
            // default-constructed table and selects it.
            if (newTables.isEmpty()) {
                val newTable = SectionTimeTable()
                return@update data.copy(
                    sectionTimeTables = listOf(newTable),
                    currentSectionTimeTableId = newTable.id
                )
            }
            
            // If the deleted table was selected, the first remaining table is selected instead.
            val newCurrentId = if (data.currentSectionTimeTableId == tableId) {
                newTables.first().id
            } else {
                data.currentSectionTimeTableId
            }
            data.copy(sectionTimeTables = newTables, currentSectionTimeTableId = newCurrentId)
        }
    }

    suspend fun switchSectionTimeTable(tableId: String) {
        // This sets the global selection. setTimetableSectionTimeTable instead links a table to
        // one timetable.
        update { data -> data.copy(currentSectionTimeTableId = tableId) }
    }

    suspend fun setTimetableSectionTimeTable(tableId: String) {
        update { data ->
            val targetId = data.currentTimetableId.ifBlank { data.timetables.firstOrNull()?.id } ?: return@update data
            val newTimetables = data.timetables.map { timetable ->
                if (timetable.id == targetId) {
                    // The id is stored on the timetable without checking that it exists in
                    // sectionTimeTables. getCurrentTimetableSectionTimeTable then returns null for
                    // an unknown id.
                    timetable.copy(sectionTimeTableId = tableId)
                } else {
                    timetable
                }
            }
            data.copy(timetables = newTimetables)
        }
    }

    suspend fun updateCurrentTimetableSectionTimeTable(tableId: String) = setTimetableSectionTimeTable(tableId)

    suspend fun getFreshData(): TimetableData {
        val data = timetableData.first()
        // The flow has already applied this calculation, so this second pass normally returns the
        // same object unless the date changed between the two steps.
        return autoCalculateCurrentWeek(data)
    }

    /** 获取当前课表关联的时间节次表，未选中时返回 null */
    fun getCurrentTimetableSectionTimeTable(data: TimetableData): SectionTimeTable? {
        val timetable = data.getCurrentTimetable()
        // A blank link means no table is chosen for the timetable, even when a global
        // currentSectionTimeTableId is set.
        if (timetable.sectionTimeTableId.isBlank()) return null
        return data.sectionTimeTables.firstOrNull { it.id == timetable.sectionTimeTableId }
    }

    suspend fun clearAllData() {
        // Unlike update, this writes defaults even over an undecodable string, and it does not
        // trigger the auto upload.
        context.timetableDataStore.edit { preferences ->
            val defaultData = json.encodeToString(createDefaultTimetableData())
            preferences[TIMETABLE_KEY] = defaultData
            syncToSharedPreferences(defaultData)
        }
    }

    fun getCoursesForDay(data: TimetableData, dayOfWeek: Int, week: Int): List<Course> {
        // After migration, Sunday is stored as 7, so a caller passing 0 for Sunday matches
        // nothing. Results are ordered by start section.
        return data.courses
            .filter { it.dayOfWeek == dayOfWeek && it.isActiveInWeek(week) }
            .sortedBy { it.startSection }
    }

    fun getCurrentSemesterCourses(data: TimetableData): List<Course> {
        // Returns an empty list when there is no current semester or its id is not found.
        val semester = data.semesters.find { it.id == data.currentSemesterId }
            ?: return emptyList()
        return data.courses
            .filter { it.isActiveInWeek(semester.currentWeek) }
    }

    // Called both on each read of the flow and inside autoUpdateCurrentWeekIfNeeded. It returns
    // the same instance when nothing differs, so callers can compare by reference.
    internal fun autoCalculateCurrentWeek(data: TimetableData): TimetableData {
        val currentSemester = data.semesters.find { it.id == data.currentSemesterId } ?: return data
        
        val today = LocalDate.now()
        
        // A positive epoch day marks a manual anchor. Weeks are counted from the week-start day on
        // or before it, as calculateCurrentWeek does. Example: week 5 set on a Thursday with Monday
        // weeks (offset 3), the next Monday is 4 days later: (4 + 3) / 7 = 1, so week 6, clamped
        // to 1..totalWeeks. A date up to 6 days before that week's start truncates to 0 weeks.
        // coerceIn throws when totalWeeks is below 1.
        val correctWeek = if (currentSemester.manualWeekSetDateEpochDay > 0) {
            val manualSetDate = LocalDate.ofEpochDay(currentSemester.manualWeekSetDateEpochDay)
            // The day count becomes negative if today is before the anchor date.
            val daysSinceManualSet = ChronoUnit.DAYS.between(manualSetDate, today).toInt()
            val offset = (manualSetDate.dayOfWeek.value - data.displayRules.weekStartDay + 7) % 7
            val weeksToAdd = (daysSinceManualSet + offset) / 7
            (currentSemester.manualWeekValue + weeksToAdd).coerceIn(1, currentSemester.totalWeeks)
        } else {
            // Without a manual anchor, the week comes from the semester start date, its total
            // weeks and the configured week start day.
            calculateCurrentWeek(currentSemester.startDate, currentSemester.totalWeeks, data.displayRules.weekStartDay)
        }
        
        // The week is stored in two places, the semester and the display rules. Each is updated
        // only when it differs from the computed value, so the two copies end up equal.
        val needsSemesterUpdate = currentSemester.currentWeek != correctWeek
        val needsDisplayRulesUpdate = data.displayRules.currentWeek != correctWeek
        
        if (!needsSemesterUpdate && !needsDisplayRulesUpdate) {
            return data
        }
        
        Log.d("TimetableStore", "自动更新当前周: ${currentSemester.currentWeek} -> $correctWeek")
        
        val newSemesters = if (needsSemesterUpdate) {
            // Only the current semester gets the new week; the weeks of other semesters are left
            // as they were.
            data.semesters.map { s ->
                if (s.id == currentSemester.id) {
                    s.copy(currentWeek = correctWeek)
                } else s
            }
        } else {
            data.semesters
        }
        
        val newDisplayRules = if (needsDisplayRulesUpdate) {
            data.displayRules.copy(currentWeek = correctWeek)
        } else {
            data.displayRules
        }
        
        return data.copy(semesters = newSemesters, displayRules = newDisplayRules)
    }

    suspend fun autoUpdateCurrentWeekIfNeeded() {
        // Unlike reads through the flow, this persists the recomputed week, and it also triggers
        // the sync and upload that update performs.
        update { data ->
            autoCalculateCurrentWeek(data)
        }
    }
    
    /**
     * 迁移旧数据：将周日的 0 转为 7，为缺少 weekRanges 的课程按起止周生成区间，
     * 并在未选中时间表时选中第一个时间表
     */
    private fun migrateWeekRanges(data: TimetableData): TimetableData {
        // Runs on every read and every update, so its changes must give the same result when
        // applied again. Each change below already holds for data that has been migrated once.
        val migratedTimetables = data.timetables.map { timetable ->
            val migratedCourses = timetable.courses.map { course ->
                var result = course
                if (course.dayOfWeek == 0) {
                    result = result.copy(dayOfWeek = 7)
                }
                // Example: startWeek 3 and endWeek 18 with no ranges gives [(3,18)]. startWeek 0
                // is raised to 1, and an endWeek below startWeek becomes startWeek.
                if (result.weekRanges.isNullOrEmpty()) {
                    result = result.copy(
                        weekRanges = listOf(
                            Pair(
                                result.startWeek.coerceAtLeast(1),
                                result.endWeek.coerceAtLeast(result.startWeek)
                            )
                        )
                    )
                }
                result
            }
            timetable.copy(courses = migratedCourses)
        }
        var newData = data.copy(timetables = migratedTimetables)
        
        // A blank selection is filled only when tables exist. The id is taken from the first table
        // in list order.
        if (newData.currentSectionTimeTableId.isBlank() && newData.sectionTimeTables.isNotEmpty()) {
            newData = newData.copy(currentSectionTimeTableId = newData.sectionTimeTables.first().id)
        }
        
        return newData
    }
    
    // Returns ranges sorted by start, with overlapping or touching ranges joined. The inputs are
    // assumed to have first no greater than second.
    private fun mergeWeekRanges(existing: List<Pair<Int, Int>>, new: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        val combined = existing + new
        if (combined.isEmpty()) return emptyList()
        
        val sorted = combined.sortedBy { it.first }
        val merged = mutableListOf<Pair<Int, Int>>()
        var current = sorted.first()
        
        for (next in sorted.drop(1)) {
            // Touching ranges count as contiguous. Example: (1,4) and (5,8) give (1,8), while
            // (1,4) and (6,8) stay separate because 4 + 1 < 6.
            if (current.second + 1 >= next.first) {
                current = Pair(current.first, maxOf(current.second, next.second))
            } else {
                merged.add(current)
                current = next
            }
        }
        // The last open range is added after the loop, so a single input range comes back as it
        // is.
        merged.add(current)
        
        return merged
    }

    companion object {
        /**
         * The same key string is used for the SharedPreferences copy.
         */
        private val TIMETABLE_KEY = stringPreferencesKey("timetable_data")

        /**
         * Each call constructs new objects. The default timetable and semester carry isDefault,
         * which deleteTimetable checks before it removes a timetable.
         */
        fun createDefaultTimetableData(): TimetableData {
            val defaultTimetable = Timetable(name = "默认课表", isDefault = true)
            val defaultSemester = Semester(name = "默认学期", isDefault = true)
            val defaultSectionTimeTable = SectionTimeTable(name = "默认时间表")
            return TimetableData(
                timetables = listOf(defaultTimetable),
                currentTimetableId = defaultTimetable.id,
                semesters = listOf(defaultSemester),
                currentSemesterId = defaultSemester.id,
                sectionTimeTables = listOf(defaultSectionTimeTable),
                currentSectionTimeTableId = defaultSectionTimeTable.id
            )
        }
    }
}
