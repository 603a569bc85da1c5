/*
 * Holds the timetable's display preferences as one immutable value; since every field has a
 * default, changes are made by copying it with new values.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills fields missing from stored data with these defaults.
 * Nothing here checks values, so opacities outside 0 to 1 or malformed color strings pass through
 * unchanged.
 */
@Serializable
data class AppearanceSettings(
    val backgroundImageUri: String? = null,
    val backgroundOpacity: Float = 1.0f,
    val courseCellOpacity: Float = 1.0f,
    val courseCellCornerRadius: Int = 20,
    val courseCellHeight: Int = 100,
    val courseTextSize: Int = 12,
    val courseTextBold: Boolean = false,
    val showCourseLocation: Boolean = true,
    val showCourseTeacher: Boolean = true,
    val showCourseTime: Boolean = true,
    val timeColumnWidth: Int = 48,
    val headerHeight: Int = 48,
    val gridLineColor: String = "#E0E0E0",
    val gridLineWidth: Float = 1.0f,
    val showGridLines: Boolean = false,
    val themeColor: String = "#2196F3",
    val showCurrentWeekOnly: Boolean = false,
    val highlightCurrentDay: Boolean = false,
    val highlightCurrentTime: Boolean = false,
    val timeFormat24H: Boolean = true
)
