/*
 * Holds the timetable display settings. By default it shows twelve sections per day over twenty
 * weeks, starting at week one.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats missing keys as optional when
 * decoding and fills them from these defaults.
 */
@Serializable
data class DisplayRules(
    val sectionsPerDay: Int = 12,
    val totalWeeks: Int = 20,
    val currentWeek: Int = 1,
    val weekStartDay: Int = 1,
    val showWeekend: Boolean = true,
    val sectionTimes: List<SectionTime> = defaultSectionTimes(),
    val showSaturday: Boolean = true,
    val showSunday: Boolean = true,
    val showNonCurrentWeekCourses: Boolean = true
)
