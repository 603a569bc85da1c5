/*
 * Serializable set of the three kinds a dated calendar entry can be tagged with.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

@Serializable
enum class HolidayType {
    HOLIDAY,
    WORKDAY,
    EXAM
}
