/*
 * Marks which weeks a course meets: every week, odd weeks or even weeks.
 */
package `fun`.obdano.hanako.timetable.data

import kotlinx.serialization.Serializable

@Serializable
enum class WeekType {
    ALL,
    ODD,
    EVEN
}
