/*
 * Holds the serializable timetable state: several timetables, section time tables, semesters,
 * holidays and settings, with id strings that pick the current entries. Course reads go through
 * getCurrentTimetable. The copy overloads return edited copies instead of changing this object.
 * moveCourses works out week numbers from the semester start, splits the matching courses around
 * the source week, and stores the result through the course-replacing copy.
 */
package `fun`.obdano.hanako.timetable.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TimetableData(
    val timetables: List<Timetable> = listOf(Timetable()),
    val currentTimetableId: String = "",
    val semesters: List<Semester> = emptyList(),
    val currentSemesterId: String? = null,
    val holidays: List<Holiday> = emptyList(),
    val settings: TimetableSettings = TimetableSettings(),
    val appearance: AppearanceSettings = AppearanceSettings(),
    val displayRules: DisplayRules = DisplayRules(),
    val sectionTimeTables: List<SectionTimeTable> = listOf(SectionTimeTable()),
    val currentSectionTimeTableId: String = ""
) {
    /**
     * 获取当前课表
     */
    fun getCurrentTimetable(): Timetable {
        // Falls back to the first timetable and then to a new default one, so an empty list or an
        // unmatched id still yields a Timetable.
        return timetables.find { it.id == currentTimetableId }
            ?: timetables.firstOrNull()
            ?: Timetable()
    }

    /**
     * 获取当前课表中的课程列表
     */
    fun getCourses(): List<Course> {
        return getCurrentTimetable().courses
    }

    /**
     * The JvmName keeps this getter's JVM name apart from getCourses().
     */
    @get:JvmName("courses")
    val courses: List<Course> get() = getCourses()

    @get:JvmName("currentTimetable")
    val currentTimetable: Timetable get() = getCurrentTimetable()

    /** 替换当前课表的课程 */
    fun copy(courses: List<Course>): TimetableData {
        val current = getCurrentTimetable()
        // Only the timetable whose id equals the resolved current id gets the new courses; all
        // others are kept as they are.
        return copy(timetables = timetables.map { if (it.id == current.id) it.copy(courses = courses) else it })
    }

    /** 替换显示规则；周视图读的 settings（周末、每天节数）和当前学期的总周数（改动且不小于 1 时）一并更新 */
    fun copy(displayRules: DisplayRules): TimetableData = copy(
        displayRules = displayRules,
        settings = settings.copy(showWeekend = displayRules.showWeekend, sectionsPerDay = displayRules.sectionsPerDay),
        semesters = if (displayRules.totalWeeks == this.displayRules.totalWeeks || displayRules.totalWeeks < 1) semesters
            else semesters.map { if (it.id == currentSemesterId) it.copy(totalWeeks = displayRules.totalWeeks) else it },
    )

    /**
     * 调课：把 [from] 那天的课移到 [to]。原课程去掉 from 所在的周，另加一份只在 to 所在周、to 那天上的课。
     */
    fun moveCourses(semester: Semester, from: LocalDate, to: LocalDate): TimetableData {
        // Days from the week start to the semester start. For a Wednesday start (3) and
        // weekStartDay 1, offset is 2, so a date 5 days in gives (5+2)/7+1 = week 2.
        val offset = (semester.startDate.dayOfWeek.value - displayRules.weekStartDay + 7) % 7
        fun weekOf(date: LocalDate) = ((ChronoUnit.DAYS.between(semester.startDate, date) + offset) / 7 + 1).toInt()
        val fromWeek = weekOf(from)
        val toWeek = weekOf(to)
        val moved = courses.filter { it.dayOfWeek == from.dayOfWeek.value && it.isActiveInWeek(fromWeek) }
        if (moved.isEmpty()) return this
        val kept = courses.mapNotNull { c ->
            if (c !in moved) return@mapNotNull c
            // Courses with no weekRanges use startWeek..endWeek. With fromWeek 5, range 1..16
            // becomes 1..4 and 6..16, while 5..5 becomes empty and the course is dropped.
            val ranges = c.weekRanges.ifEmpty { listOf(c.startWeek to c.endWeek) }.flatMap { (s, e) ->
                if (fromWeek !in s..e) listOf(s to e) else listOf(s to fromWeek - 1, fromWeek + 1 to e).filter { it.first <= it.second }
            }
            if (ranges.isEmpty()) null else c.copy(weekRanges = ranges)
        }
        val added = moved.map {
            // A fresh id keeps the copy apart from the source course, and WeekType.ALL lets it
            // show in its single week.
            it.copy(id = UUID.randomUUID().toString(), dayOfWeek = to.dayOfWeek.value, weekType = WeekType.ALL,
                startWeek = toWeek, endWeek = toWeek, weekRanges = listOf(toWeek to toWeek))
        }
        return copy(courses = kept + added)
    }
}
