/*
 * Holds the timetable's display, section-time and reminder preferences as one immutable value that
 * kotlinx.serialization can encode and decode.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so TimetableSettings() needs no arguments, and decoding fills any
 * field missing from the input with its default.
 */
@Serializable
data class TimetableSettings(
    val showWeekend: Boolean = true,
    val showSectionNumbers: Boolean = true,
    val defaultViewMode: ViewMode = ViewMode.WEEK,
    val sectionsPerDay: Int = 12,
    val sectionStartTimes: List<String> = defaultSectionStartTimes(),
    val sectionEndTimes: List<String> = defaultSectionEndTimes(),
    val enableReminder: Boolean = true,
    val defaultReminderMinutes: Int = 15,
    val showNonCurrentWeekCourses: Boolean = true,
    val showSectionTimes: Boolean = true,
    val sectionTimes: List<SectionTime> = defaultSectionTimes()
)
