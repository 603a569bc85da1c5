package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks any field still succeeds.
 */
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
        // Falls back to the first timetable when no id matches, then to a new default Timetable if
        // the list is empty, so this never returns null.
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
}
